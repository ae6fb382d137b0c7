package valrilio.horizons.functions;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout around a ViewPager (its child in the layout XML). Children are not clipped, so the
 * neighbouring pages can show beside a narrow pager, and touches on those sides are handed to the
 * pager.
 */
public class PagerContainer extends FrameLayout {

	private ViewPager mPager;
	private Point mCenter = new Point();
	private Point mInitialTouch = new Point();

	public PagerContainer(Context context) {
		super(context);
		// Clipping is off in every constructor, so side pages can draw outside the pager's bounds.
		setClipChildren(false);
	}

	public PagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClipChildren(false);
	}

	public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClipChildren(false);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Takes the first ViewPager child. Without one, mPager stays null and touches are handled
		// as by a plain FrameLayout.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof ViewPager) {
				mPager = (ViewPager) getChildAt(i);
				break;
			}
		}
	}

	public ViewPager getViewPager() {
		return mPager;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// For example, a 720 x 300 container has its centre at (360, 150).
		mCenter.x = w / 2;
		mCenter.y = h / 2;
	}

	/**
	 * A touch anywhere in the container is moved so that it starts at the pager's centre, then
	 * given to the pager.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mPager == null) {
			return super.onTouchEvent(ev);
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mInitialTouch.x = (int) ev.getX();
			mInitialTouch.y = (int) ev.getY();
		}
		// Every event in a gesture is shifted by the same amount, worked out at ACTION_DOWN, so
		// the gesture keeps its shape. A down at (100, 150) with centre (360, 150) moves
		// everything 260 to the right.
		ev.offsetLocation(mCenter.x - mInitialTouch.x, mCenter.y - mInitialTouch.y);
		return mPager.dispatchTouchEvent(ev);
	}
}
