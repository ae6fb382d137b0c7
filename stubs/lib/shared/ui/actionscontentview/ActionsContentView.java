// Stands in for ActionsContentView (shared.ui.actionscontentview), the side-menu container: a frame (usable from
// XML) whose first child is the actions pane (the menu) and second the content pane. It shows one or the other,
// the content at first. A horizontal swipe shows the actions (to the right) or the content (to the left);
// swiping type 0 takes swipes anywhere, type 1 only from within the edge width of the left edge (while the
// content is shown).
package shared.ui.actionscontentview;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class ActionsContentView extends FrameLayout {
	private static final int SWIPING_ALL = 0;

	private final int touchSlop;
	private int swipingType = SWIPING_ALL;
	private int swipingEdgeWidth;
	private float downX, downY;
	private boolean swipeAllowed;

	public ActionsContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		swipingEdgeWidth = (int) (30 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		showContent();
	}

	public boolean isActionsShown() {
		return getChildAt(0).getVisibility() == VISIBLE;
	}

	public void showActions() {
		getChildAt(0).setVisibility(VISIBLE);
		// Here the content is hidden outright and at once, while the library slides it aside with
		// an animation.
		getChildAt(1).setVisibility(GONE);
	}

	/** Like the library's scroll, callable from any thread: off the main thread the switch is posted to it. */
	public void showContent() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			post(new Runnable() {
				@Override
				public void run() {
					showContent();
				}
			});
			return;
		}
		getChildAt(0).setVisibility(GONE);
		getChildAt(1).setVisibility(VISIBLE);
	}

	public void setSwipingType(int type) {
		swipingType = type;
	}

	public void setSwipingEdgeWidth(int width) {
		swipingEdgeWidth = width;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return swiped(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		swiped(ev);
		return true;
	}

	/** Follows one gesture; true when it has just turned into a swipe, which switched the panes. */
	private boolean swiped(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			swipeAllowed = isActionsShown() || swipingType == SWIPING_ALL || downX < swipingEdgeWidth;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && swipeAllowed) {
			float dx = ev.getX() - downX;
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				swipeAllowed = false;
				if (dx > 0 && !isActionsShown()) {
					showActions();
					return true;
				}
				if (dx < 0 && isActionsShown()) {
					showContent();
					return true;
				}
			}
		}
		return false;
	}
}
