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
		scroll(currentItem, 0);
	}

	/** Moves to the given item (kept within the adapter's items); time is the animation's length. */
	public void scroll(int item, int time) {
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		currentItem = Math.max(0, Math.min(item, count - 1));
		removeAllViews();
		if (count > 0) {
			addView(viewAdapter.getItem(currentItem, null, this));
		}
	}

	public int getCurrentItem() {
		return currentItem;
	}
}
