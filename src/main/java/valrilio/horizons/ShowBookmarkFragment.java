/*
 * Shows one bookmark's tag as a title and its description. The bookmark is picked from either the
 * user's list or the search results, according to the static Bookmark state, after the app
 * resources are set to the locale saved in shared preferences. A background HandlerThread runs the
 * description request. The worker stores the result in tagDesc and signals the main-thread
 * handler, which puts the text into the view and closes the loading dialog. On a network or JSON
 * failure the worker opens a dialog whose reconnect button shows a loading dialog and posts the
 * same runnable back to the worker thread.
 */
package valrilio.horizons;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Bookmark;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.URLs;

public class ShowBookmarkFragment extends Fragment {
	/**
	 * The no-connection prompt and the loading dialog; each one is dismissed before it is
	 * replaced, so old copies do not stay on screen.
	 */
	private Dialog danoconnection, daloading;
	private TextView bookmarkDescription;
	private JSONObject jsonObject1 = new JSONObject();
	private int folderId = 0;
	private HandlerThread mThread;
	private Handler mThreadHandler;
	/**
	 * Message code the worker sends to mHandler when a request attempt ends, whether it succeeded
	 * or failed.
	 */
	private final int FINISHEDLOADBOOKMARK = 999123;
	private final int STAY = 999887;
	/**
	 * Written on the worker thread and read by mHandler on the main thread; it keeps its previous
	 * value when a request does not succeed.
	 */
	private String tagDesc = "";

	/*******************************************************************************************************************
	 * This is definition of Run, to execute network request.
	 * 
	 *******************************************************************************************************************/
	private Runnable getBookmarkDetail = new Runnable() {
		@Override
		public void run() {
			JSONObject jsonObject3 = new JSONObject();
			try {
				String url;
				// An isUserBookmark of 1 reads the user's list, and any other value reads the
				// search list; both use the same currentBookmarkIndex.
				if (Bookmark.isUserBookmark == 1) {
					url = URLs
							.postTagDescriptionURL(Bookmark.userBookmark
									.get(Bookmark.currentBookmarkIndex)
									.getTid());
					jsonObject3 = getJSON.postJSONObject(getJSON.httpClient,
							url, Member.param);
				} else {
					url = URLs
							.postTagDescriptionURL(Bookmark.searchBookmark
									.get(Bookmark.currentBookmarkIndex)
									.getTid());
					jsonObject3 = getJSON.postJSONObject(getJSON.httpClient,
							url, Member.param);
				}

				// Only a result of "success" replaces tagDesc. A response without a result or
				// tagDesc key throws JSONException, which leads to the retry dialog.
				if (jsonObject3.getString("result").equals("success")) {

					tagDesc = jsonObject3.getString("tagDesc");

				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				noConnectionDialog(getBookmarkDetail);
			} catch (JSONException e) {
				e.printStackTrace();
				noConnectionDialog(getBookmarkDetail);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				noConnectionDialog(getBookmarkDetail);
			} catch (IOException e) {
				e.printStackTrace();
				noConnectionDialog(getBookmarkDetail);
			}
			// Sent after both success and failure, so the description view is set to tagDesc and
			// any loading dialog is dismissed at the end of every attempt.
			mHandler.sendEmptyMessage(FINISHEDLOADBOOKMARK);
		}
	};
	/*******************************************************************************************************************
	 * This is definition of Handler, receive event from run then execute view
	 * change.
	 * 
	 *******************************************************************************************************************/
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == FINISHEDLOADBOOKMARK) {
				bookmarkDescription.setText(tagDesc);
				if (daloading != null) {
					daloading.dismiss();
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState)

	{
		 // Maps the saved locale code to a Locale and applies it before inflating, so the layout's
		 // strings use that language. For example, "zh_TW" gives Traditional Chinese, "de_DE"
		 // matches the "de" prefix, and any unmatched code, including the missing-preference
		 // default, falls back to Locale.US.
		 Resources res = getResources();
	        String locale = getActivity().getSharedPreferences("ValriLio",
					Context.MODE_PRIVATE).getString("current_locale", "");
	        Log.i("locale",locale);
	        DisplayMetrics dm = res.getDisplayMetrics();
	        Configuration conf = res.getConfiguration();
	        // The two Chinese codes are compared exactly because they share a language and differ
	        // by region; the other languages match on their prefix alone.
	        if(locale.equals("zh_TW")) {
				conf.locale = Locale.TRADITIONAL_CHINESE;
			} else if(locale.equals("zh_CN")){
				conf.locale = Locale.SIMPLIFIED_CHINESE;
			}else if (locale.startsWith("th")) {
				conf.locale = new Locale("th", "th", "TH");
			} else if (locale.startsWith("ro")) {
				conf.locale = new Locale("ro", "ro", "RO");
			} else if (locale.startsWith("es")) {
				conf.locale = new Locale("es", "es", "ES");
			} else if (locale.startsWith("pt")) {
				conf.locale = new Locale("pt", "pt", "PT");
			} else if (locale.startsWith("de")) {
				conf.locale = new Locale("de", "de", "DE");
			} else if (locale.startsWith("fr")) {
				conf.locale = new Locale("fr", "fr", "FR");
			} else if (locale.startsWith("it")) {
				conf.locale = new Locale("it", "it", "IT");
			} else if (locale.startsWith("cs")) {
	        	conf.locale = new Locale("cs", "cs", "CS");
	        } else if (locale.startsWith("sk")) {
	        	conf.locale = new Locale("sk", "sk", "SK");
	        } else if (locale.startsWith("hu")) {
	        	conf.locale = new Locale("hu", "hu", "HU");
	        } else 	if (locale.startsWith("ru")) {
				conf.locale = new Locale("ru", "ru", "RU");
			} else 	if (locale.startsWith("lt")) {
				conf.locale = new Locale("lt", "lt", "LT");
			} else 	if (locale.startsWith("lv")) {
				conf.locale = new Locale("lv", "lv", "LV");
			} else 	if (locale.startsWith("vi")) {
				conf.locale = new Locale("vi", "vi", "VI");
			}else {
				conf.locale = Locale.US;
			}
	        // Changes the Resources object returned by getResources, so later lookups through that
	        // object also use this locale.
	        res.updateConfiguration(conf, dm);
	        
	        
		// Each call to onCreateView starts a new worker thread for the network retry runnable;
		// onDestroyView quits it.
		mThread = new HandlerThread("name");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());

		// The previous page is updated only when the current page is backable; otherwise the
		// earlier previous page is kept.
		if (PageControl.isBackablePage(PageControl.getCurrentPage())) {
			PageControl.setPreviousPage(PageControl.getCurrentPage());
		}
		PageControl.setCurrentPage(PageControl.SHOWBOOKMARK);

		View contentView = inflater
				.inflate(R.layout.bookmark_show, container,
						false);
		IndexActivity.viewActionsContentView.setSwipingType(0);
		TextView bookmarkTitle = (TextView) contentView
				.findViewById(R.id.bookmarkTitle);
		bookmarkDescription=(TextView) contentView
				.findViewById(R.id.bookmarkDescription);
		// The title is the tag of the selected bookmark in whichever list isUserBookmark selects.
		if (Bookmark.isUserBookmark == 1) {
			bookmarkTitle.setText(Bookmark.userBookmark
					.get(Bookmark.currentBookmarkIndex).getTag());
		} else {
			bookmarkTitle.setText(Bookmark.searchBookmark
					.get(Bookmark.currentBookmarkIndex).getTag());
		}
		if (Bookmark.isUserBookmark == 1) {
			// For user bookmarks the description is looked up in AllBookmark, using the bookmark's
			// tid converted to an Integer key, while search results carry their own description.
			bookmarkDescription.setText(Bookmark.AllBookmark.get(Integer.valueOf(Bookmark.userBookmark
					.get(Bookmark.currentBookmarkIndex).getTid())).getTagDesc());
		} else {
			bookmarkDescription.setText(Bookmark.searchBookmark
					.get(Bookmark.currentBookmarkIndex).getTagDesc());
		}
		return contentView;
	}

	/*******************************************************************************************************************
	 * Shows no connection fail dialog if any network request fail.
	 * 
	 *******************************************************************************************************************/
	private void noConnectionDialog(final Runnable runnable) {
		// Closes any loading dialog and any earlier failure dialog first, so dialogs do not stack.
		if (daloading != null) {
			daloading.dismiss();
		}
		if (danoconnection != null) {
			danoconnection.dismiss();
		}
		danoconnection = new Dialog(getActivity());
		danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
		danoconnection.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		danoconnection.setContentView(R.layout.connection_fail);
		// Not cancelable, so a back press cannot close it; only the two buttons do.
		danoconnection.setCancelable(false);
		Button btn_confirm = (Button) danoconnection
				.findViewById(R.id.confirm_connection_fail);
		btn_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm only closes the dialog; no retry happens and the description keeps its
				// current text.
				if (danoconnection != null) {
					danoconnection.dismiss();
				}
			}
		});
		Button btn_reconnect = (Button) danoconnection
				.findViewById(R.id.reconnect);
		btn_reconnect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reconnect swaps the failure dialog for a new loading dialog, which mHandler
				// dismisses when the retried request ends.
				if (daloading != null) {
					daloading.dismiss();
				}
				if (danoconnection != null) {
					danoconnection.dismiss();
				}
				if (daloading != null) {
					daloading.dismiss();
				}
				daloading = new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
				// Posting to mThreadHandler runs the request on the worker looper, not the main
				// thread; once onDestroyView has quit that looper, the post does not run.
				mThreadHandler.post(runnable);
			}
		});

		danoconnection.show();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the worker looper. A request already running still finishes, but runnables still
		// queued are dropped.
		mThread.quit();
	}
}
