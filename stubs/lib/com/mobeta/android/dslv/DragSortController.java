// Stands in for DragSortListView's DragSortController: the touch listener of a DragSortListView that starts a
// drag of a row when its drag handle (the view with the drag handle id, or the whole row when none is set) is
// long-pressed (ON_LONG_PRESS) or, in the other modes, touched; ACTION_UP over a row drops it there (when sorting
// is on), outside the rows removes it (when removing is on).
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {
	public static final int ON_LONG_PRESS = 2;

	private final DragSortListView listView;
	private final GestureDetector longPressDetector;
	private int dragHandleId;
	private int dragInitMode;
	private boolean sortEnabled = true;
	private boolean removeEnabled;

	public DragSortController(DragSortListView listView) {
		this.listView = listView;
		longPressDetector = new GestureDetector(listView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				if (dragInitMode == ON_LONG_PRESS) {
					startDragAt(e);
				}
			}
		});
	}

	public void setDragHandleId(int id) {
		dragHandleId = id;
	}

	public void setDragInitMode(int mode) {
		dragInitMode = mode;
	}

	public void setSortEnabled(boolean enabled) {
		sortEnabled = enabled;
	}

	public void setRemoveEnabled(boolean enabled) {
		removeEnabled = enabled;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		longPressDetector.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (dragInitMode != ON_LONG_PRESS) {
				startDragAt(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (listView.isDragging()) {
				int to = listView.pointToPosition((int) ev.getX(), (int) ev.getY());
				// A drop outside the rows removes the row here; the library removes by fling or
				// click instead.
				listView.stopDrag(sortEnabled ? to : AdapterView.INVALID_POSITION, removeEnabled && to == AdapterView.INVALID_POSITION);
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (listView.isDragging()) {
				listView.stopDrag(AdapterView.INVALID_POSITION, false);
			}
			break;
		}
		return listView.isDragging();
	}

	/** Starts a drag of the row under the touch if the touch is on that row's drag handle. */
	private void startDragAt(MotionEvent ev) {
		if (!sortEnabled && !removeEnabled) {
			return;
		}
		int x = (int) ev.getX(), y = (int) ev.getY();
		int position = listView.pointToPosition(x, y);
		View row = position == AdapterView.INVALID_POSITION ? null : listView.getChildAt(position - listView.getFirstVisiblePosition());
		View handle = row == null || dragHandleId == 0 ? row : row.findViewById(dragHandleId);
		if (handle == null) {
			return;
		}
		Rect bounds = new Rect();
		handle.getDrawingRect(bounds);
		listView.offsetDescendantRectToMyCoords(handle, bounds);
		if (bounds.contains(x, y)) {
			listView.startDrag(position);
		}
	}
}
