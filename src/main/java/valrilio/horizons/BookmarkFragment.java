/*
 * Each tag row's toggle records its row in the static Bookmark.currentBookmarkPosition and
 * Bookmark.currentTid, shows a loading dialog and posts toggleBookmark to a private worker thread.
 * The runnable makes the network call off the main thread and sends only a message code to
 * mHandler. mHandler reads the same static position again, updates the shared bookmark lists and
 * redraws the rows. Those two static fields are the only link between the click, the request and
 * its result, so they must be set before the runnable is posted.
 */
package valrilio.horizons;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Bookmark;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Logs;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.URLs;

/**
 * Lists the keywords (tags) of the current module with their descriptions. Each row's button
 * bookmarks or unbookmarks the tag on the server; on success the user's bookmark lists
 * (Member.bookmarkedTags, Bookmark.userBookmark for the side menu, Bookmark.AllBookmark for the
 * search) follow the change.
 */
public class BookmarkFragment extends Fragment {
	/**
	 * daloading blocks input while a request runs and is dismissed by mHandler; danoconnection
	 * offers a retry. Whenever either is shown again, the old one is dismissed and replaced.
	 */
	private Dialog daloading, danoconnection;
	/**
	 * Worker thread started in onCreateView; requests are posted to its looper, so they run one at
	 * a time in click order.
	 */
	private HandlerThread mThread;
	private Handler mThreadHandler;
	/**
	 * Kept as a field so mHandler can redraw the rows after each result.
	 */
	private BaseAdapter adapter;
	/**
	 * Codes sent from the worker thread to mHandler; the switch only needs them to differ from
	 * each other.
	 */
	private final int BOOKMARKED = 999131;
	private final int UNBOOKMARKED = 999132;
	private final int STAY = 999133;
	private final int NOCONNECTION = 999134;

	/*******************************************************************************************************************
	 * Bookmarks or unbookmarks the tag at Bookmark.currentBookmarkPosition, depending on its
	 * present state.
	 *******************************************************************************************************************/
	private Runnable toggleBookmark = new Runnable() {
		@Override
		public void run() {
			// Runs on the worker thread; the position was set by the row's click before the post.
			Bookmark bookmark = Bookmark.moduleBookmark.get(Bookmark.currentBookmarkPosition);
			try {
				// The present state picks the request: a bookmarked tag is unbookmarked and the
				// other way round. The tid comes from Bookmark.currentTid, not from the bookmark
				// object.
				String url = bookmark.getIsBookmarked() ? URLs.postTag_unbookmarkURL(Bookmark.currentTid)
						: URLs.postTag_bookmarkURL(Bookmark.currentTid);
				JSONObject jsonObject = getJSON.postJSONObject(getJSON.httpClient, url, Member.param);
				// Any result other than "success" gives STAY. A reply without a "result" key
				// throws JSONException and is treated like a lost connection.
				if (jsonObject.getString("result").equals("success")) {
					// The flag still holds the old state here, so true means the server has just
					// unbookmarked the tag; the flag itself is flipped on the main thread in
					// mHandler.
					mHandler.sendEmptyMessage(bookmark.getIsBookmarked() ? UNBOOKMARKED : BOOKMARKED);
				} else {
					mHandler.sendEmptyMessage(STAY);
				}
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(NOCONNECTION);
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(NOCONNECTION);
			}
		}
	};

	/**
	 * Created with no looper argument while the fragment is constructed, so it binds to that
	 * thread's looper; list and UI changes all happen here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Looks the row up again by the static position, so the row handled is the one clicked
			// last.
			Bookmark bookmark = Bookmark.moduleBookmark.get(Bookmark.currentBookmarkPosition);
			// Entry for this tid in Bookmark.AllBookmark; it may be null, which the checks below
			// allow.
			Bookmark tag = Bookmark.AllBookmark.get(bookmark.getTid());
			switch (msg.what) {
			case BOOKMARKED:
				bookmark.setIsBookmarked(true);
				// onCreateView rebuilds each row's flag from this map, keyed by tid.
				Member.bookmarkedTags.put(bookmark.getTid(), bookmark.getTag());
				Bookmark.userBookmark.add(bookmark);
				if (tag != null) {
					tag.setIsBookmarked(true);
				}
				Logs.addToLogs(Logs.BOOKMARK_KEYWORD, "" + bookmark.getTid(), getActivity());
				break;
			case UNBOOKMARKED:
				bookmark.setIsBookmarked(false);
				Member.bookmarkedTags.remove(bookmark.getTid());
				// Walks backward so a removal does not shift the indexes still to visit. Every
				// entry with this tid is removed, not only the first.
				for (int i = Bookmark.userBookmark.size() - 1; i >= 0; i--) {
					if (Bookmark.userBookmark.get(i).getTid() == bookmark.getTid()) {
						Bookmark.userBookmark.remove(i);
					}
				}
				if (tag != null) {
					tag.setIsBookmarked(false);
				}
				Logs.addToLogs(Logs.UNBOOKMARK_KEYWORD, "" + bookmark.getTid(), getActivity());
				break;
			case NOCONNECTION:
				// Its reconnect button reposts toggleBookmark with the same static position and
				// tid.
				noConnectionDialog(toggleBookmark);
				break;
			}
			// Also on STAY: the row's button goes back to the stored state.
			adapter.notifyDataSetChanged();
			// Dismissed for every result, including NOCONNECTION, where the connection dialog
			// stays open on its own.
			if (daloading != null) {
				daloading.dismiss();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mThread = new HandlerThread("name");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());

		PageControl.setCurrentPage(PageControl.BOOKMARK);

		View contentView = inflater.inflate(R.layout.bookmark, container, false);
		IndexActivity.viewActionsContentView.setSwipingType(0);

		// The tags parsed from courses.json do not carry the user's state, so it is taken from
		// Member.bookmarkedTags.
		Bookmark.moduleBookmark = Course.courseListArray.get(Course.currentCoursePage).getModuleList()
				.get(Module.currentModulePosition).getKeyWordsList();
		// A tag counts as bookmarked exactly when its tid is a key in Member.bookmarkedTags.
		for (Bookmark bookmark : Bookmark.moduleBookmark) {
			bookmark.setIsBookmarked(Member.bookmarkedTags.containsKey(bookmark.getTid()));
		}

		ListView keywordList = (ListView) contentView.findViewById(R.id.keywordList);
		// With no keywords, the noKeyword view is shown in place of the list.
		keywordList.setEmptyView(contentView.findViewById(R.id.noKeyword));
		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				// Reads the static list live, so mHandler's changes appear on
				// notifyDataSetChanged.
				return Bookmark.moduleBookmark.size();
			}

			@Override
			public Object getItem(int position) {
				return Bookmark.moduleBookmark.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View cell, ViewGroup parent) {
				// Recycled cells are reused, so text, checked state and listener are all reset
				// below and nothing carries over from another row.
				if (cell == null) {
					cell = getActivity().getLayoutInflater().inflate(R.layout.keyword_cell, parent, false);
				}
				final Bookmark bookmark = Bookmark.moduleBookmark.get(position);
				((TextView) cell.findViewById(R.id.keywordTag)).setText(bookmark.getTag());
				((TextView) cell.findViewById(R.id.keywordDesc)).setText(bookmark.getTagDesc());
				ToggleButton keywordBookmark = (ToggleButton) cell.findViewById(R.id.keywordBookmark);
				// Taken from the stored flag, not the tap. A tap flips the button at once, but the
				// redraw after any result puts back the stored state.
				keywordBookmark.setChecked(bookmark.getIsBookmarked());
				keywordBookmark.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both statics must be set before the post, because the runnable and
						// mHandler read them later.
						Bookmark.currentBookmarkPosition = position;
						Bookmark.currentTid = bookmark.getTid();
						showLoading();
						mThreadHandler.post(toggleBookmark);
					}
				});
				return cell;
			}
		};
		keywordList.setAdapter(adapter);
		return contentView;
	}

	/**
	 * Replaces any open loading dialog with a new borderless, non-cancelable one; only mHandler
	 * dismisses it.
	 */
	private void showLoading() {
		if (daloading != null) {
			daloading.dismiss();
		}
		daloading = new Dialog(getActivity());
		daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
		daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		daloading.setContentView(R.layout.loading);
		daloading.setCancelable(false);
		daloading.show();
	}

	/*******************************************************************************************************************
	 * Shows no connection fail dialog if the network request fails.
	 *******************************************************************************************************************/
	private void noConnectionDialog(final Runnable runnable) {
		// runnable is the request to retry: reconnect shows loading again and reposts it on the
		// worker thread, while confirm only closes the dialog.
		if (danoconnection != null) {
			danoconnection.dismiss();
		}
		danoconnection = new Dialog(getActivity());
		danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
		danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		danoconnection.setContentView(R.layout.connection_fail);
		danoconnection.setCancelable(false);
		Button btn_confirm = (Button) danoconnection.findViewById(R.id.confirm_connection_fail);
		btn_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				danoconnection.dismiss();
			}
		});
		Button btn_reconnect = (Button) danoconnection.findViewById(R.id.reconnect);
		btn_reconnect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				danoconnection.dismiss();
				showLoading();
				mThreadHandler.post(runnable);
			}
		});
		danoconnection.show();
	}
}
