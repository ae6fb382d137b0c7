package valrilio.horizons.functions;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that takes the same time for every scroll, whatever the distance. WorkshopExamFragment
 * puts it into its ViewPager so question pages change at a fixed speed.
 */
public class FixedSpeedScroller extends Scroller {

	/**
	 * Milliseconds, for every scroll, whether it moves one page or several.
	 */
	private int mDuration = 500;

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The duration passed in is ignored so that the pages change at the fixed speed.
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}
}
