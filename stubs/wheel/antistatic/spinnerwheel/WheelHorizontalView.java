/* Stand-in for the spinner wheel library's horizontal wheel (see AbstractWheel). */
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;

public class WheelHorizontalView extends AbstractWheel {
	public WheelHorizontalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
