// Stands in for DragSortListView (com.mobeta.android.dslv): a ListView (usable from XML) whose rows can be dragged
// while dragging is enabled. Its DragSortController starts and ends the drags; a drag ended over a row is a drop
// there, told to the DropListener as drop(from, to); one ended outside the rows, with removing on, is told to
// the RemoveListener as remove(which).
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	/** What draws a dragged row; the controller is set as one, and rows stay drawn as they are. */
	public interface FloatViewManager {
	}

	private boolean dragEnabled = true;
	private DropListener dropListener;
	private RemoveListener removeListener;
	private int dragPosition = INVALID_POSITION;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ignored: no floating copy of the row is drawn, unlike the library, which asks the manager
	 * for one.
	 */
	public void setFloatViewManager(FloatViewManager manager) {
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	/** Starts dragging the row at position; false when dragging is off or a drag is on already. */
	boolean startDrag(int position) {
		if (!dragEnabled || position == INVALID_POSITION || dragPosition != INVALID_POSITION) {
			return false;
		}
		dragPosition = position;
		return true;
	}

	boolean isDragging() {
		return dragPosition != INVALID_POSITION;
	}

	/**
	 * Ends the drag: a drop on row "to", or, when "to" is INVALID_POSITION (outside the rows) and remove is true,
	 * a removal of the dragged row; otherwise nothing changes.
	 */
	void stopDrag(int to, boolean remove) {
		int from = dragPosition;
		dragPosition = INVALID_POSITION;
		if (to != INVALID_POSITION) {
			if (dropListener != null) {
				dropListener.drop(from, to);
			}
		} else if (remove && removeListener != null) {
			removeListener.remove(from);
		}
	}
}
