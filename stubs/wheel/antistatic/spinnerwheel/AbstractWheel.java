/*
 * Stand-in for the spinner wheel library that SelectTimePopupWindow uses (no registry serves it):
 * a plain view that shows the adapter's item at the current index.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

public abstract class AbstractWheel extends FrameLayout {
	private ArrayWheelAdapter<?> viewAdapter;
	private int currentItem;

	public AbstractWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		viewAdapter = adapter;
		scroll(0, 0);
	}

	/**
	 * Moves by the given number of items, forward or back (kept within the adapter's items); time is
	 * the animation's length.
	 */
	public void scroll(int itemsToScroll, int time) {
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		currentItem = Math.max(0, Math.min(currentItem + itemsToScroll, count - 1));
		removeAllViews();
		if (count > 0) {
			addView(viewAdapter.getItem(currentItem, null, this));
		}
	}

	public int getCurrentItem() {
		return currentItem;
	}
}
