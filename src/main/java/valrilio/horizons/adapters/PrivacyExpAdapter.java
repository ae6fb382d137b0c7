/*
 * Shows the member's courses in a two-group expandable list, with compulsory courses in group 0
 * and electives in group 1; each row has a toggle for the course's privacy flag. A click stores
 * the row's position, course id and requested "Y" or "N" in instance fields, then posts the
 * getPrivate runnable to a private worker thread that calls the server. On a "success" reply,
 * mHandler on the main thread writes the new flag into the toggle, the full course list,
 * Member.coursePrivateSetting and the group's list. Any other outcome only closes the loading
 * dialog.
 */
package valrilio.horizons.adapters;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.R;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.URLs;

import static valrilio.horizons.objects.Course.courseResultArrayCompulsory;
import static valrilio.horizons.objects.Course.courseResultArrayElective;
import static valrilio.horizons.objects.Course.fullCourseListArray;

public class PrivacyExpAdapter extends BaseExpandableListAdapter {
	/**
	 * Static, so one value is shared by every instance; areAllItemsEnabled returns it unchanged.
	 */
	public static boolean ignoreDisabled;
	private Context myContext;
	private Dialog daloading;

	/**
	 * Single worker thread started in the constructor; runnables posted to mThreadHandler run one
	 * after another on its looper, off the main thread.
	 */
	private HandlerThread mThread;
	private Handler mThreadHandler;

	/**
	 * Message code sent from the worker runnable to mHandler; handleMessage reacts to no other
	 * code.
	 */
	private final int SUBMIT_SUCCESS = 99771;
	private final int CHOOSEN_PRIVACY_TOGGLE = 99770;
	/**
	 * Toggle of the last clicked row, set by the click listener and read by mHandler when the
	 * reply arrives; being static, it is shared across instances.
	 */
	private static ToggleButton tmptoggle;
	/**
	 * cid, YesOrNo and the two positions describe the one pending request; a click made before the
	 * previous reply arrives replaces them, and that reply is then applied to the newer row.
	 */
	private int cid;
	private String YesOrNo; // Y: set open, N: set close
	private int currentChildPosition = 0;
	private int currentGroupPosition = 0;

	/**
	 * The thread is started here so that mThreadHandler can be built on its looper before any
	 * click posts work to it.
	 */
	public PrivacyExpAdapter(Context context) {
		this.myContext = context;
		mThread = new HandlerThread("name");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());
	}

	/**
	 * Bound to the main looper so the toggle and dialog changes made on a server reply happen on
	 * the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SUBMIT_SUCCESS) {
				if (YesOrNo.equals("N")) {
					tmptoggle.setChecked(false);
					tmptoggle.setSelected(false);
					tmptoggle.setText(myContext.getResources().getString(R.string.close));
					// fullCourseListArray is indexed by the course id, not by the row position;
					// for cid 5 the flag of element 5 changes.
					fullCourseListArray.get(cid).setIsPrivate(false);
					Member.coursePrivateSetting.put(cid, false);

					Log.i("privacy page is private?", fullCourseListArray.get(cid).getIsPrivate() + "");
					// The row's course in its group list is updated too, so getChildView draws the
					// new state when the row is rebuilt.
					if (currentGroupPosition == 0) {
						courseResultArrayCompulsory.get(currentChildPosition).setIsPrivate(false);
					} else {
						courseResultArrayElective.get(currentChildPosition).setIsPrivate(false);
					}
				} else if (YesOrNo.equals("Y")) {
					tmptoggle.setChecked(true);
					tmptoggle.setSelected(true);
					tmptoggle.setText(myContext.getResources().getString(R.string.open));
					fullCourseListArray.get(cid).setIsPrivate(true);
					Member.coursePrivateSetting.put(cid, true);

					Log.i("privacy page is private?", fullCourseListArray.get(cid).getIsPrivate() + "");
					if (currentGroupPosition == 0) {
						courseResultArrayCompulsory.get(currentChildPosition).setIsPrivate(true);
					} else {
						courseResultArrayElective.get(currentChildPosition).setIsPrivate(true);
					}
				}
				DismissDialog();

				for (Course c : courseResultArrayCompulsory) {
					Log.i("complusory is private", c.getIsPrivate() + "");
				}

				for (Course c : courseResultArrayElective) {
					Log.i("elective is private", c.getIsPrivate() + "");
				}
			}

		}
	};

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	/**
	 * Inflates a new row on every call instead of reusing the recycled view, and wires a listener
	 * that captures this row's group and child positions. Group 0 reads
	 * courseResultArrayCompulsory and group 1 reads courseResultArrayElective; any other group
	 * leaves the title and toggle untouched.
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {
		LayoutInflater infalInflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View singleCourseView = infalInflater.inflate(R.layout.privacy_cell, null);

		TextView courseTitle = (TextView) singleCourseView.findViewById(R.id.courseResultCourseTitle);
		final ToggleButton privacyToggleButton = (ToggleButton) singleCourseView.findViewById(R.id.privacyToggleButton);

		// The toggle's selected and checked states both mirror getIsPrivate; the click listener
		// later reads the selected state to choose the value to request.
		if (groupPosition == 0) {
			courseTitle.setText(courseResultArrayCompulsory.get(childPosition).getName());

			Log.i("Privacy selected or not", courseResultArrayCompulsory.get(childPosition).getIsPrivate() + "");
			if (courseResultArrayCompulsory.get(childPosition).getIsPrivate() == true) {
				privacyToggleButton.setSelected(true);
				privacyToggleButton.setChecked(true);
			} else if (courseResultArrayCompulsory.get(childPosition).getIsPrivate() == false) {
				privacyToggleButton.setSelected(false);
				privacyToggleButton.setChecked(false);
			}
		} else if (groupPosition == 1) {
			courseTitle.setText(courseResultArrayElective.get(childPosition).getName());

			if (courseResultArrayElective.get(childPosition).getIsPrivate() == true) {
				privacyToggleButton.setSelected(true);
				privacyToggleButton.setChecked(true);
			} else if (courseResultArrayElective.get(childPosition).getIsPrivate() == false) {
				privacyToggleButton.setSelected(false);
				privacyToggleButton.setChecked(false);
			}
		}

		privacyToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				currentChildPosition = childPosition;
				currentGroupPosition = groupPosition;
				// isSelected still holds the state shown before this click: a selected toggle
				// requests "N" and an unselected one requests "Y", stored in YesOrNo for the
				// runnable.
				if (privacyToggleButton.isSelected()) {
					if (currentGroupPosition == 0) {
						cid = courseResultArrayCompulsory.get(currentChildPosition).getCid();
						Log.i("privacy page cid", cid + "");
					} else if (currentGroupPosition == 1) {
						cid = courseResultArrayElective.get(currentChildPosition).getCid();
						Log.i("privacy page cid", cid + "");
					}
					privacyToggleButton.setChecked(true);
					privacyToggleButton.setSelected(true);
					privacyToggleButton.setText(myContext.getResources().getString(R.string.open));
					YesOrNo = "N";

					mThreadHandler.post(getPrivate);
				} else {
					if (currentGroupPosition == 0) {
						cid = courseResultArrayCompulsory.get(currentChildPosition).getCid();
						Log.i("privacy page cid", cid + "");
					} else if (currentGroupPosition == 1) {
						cid = courseResultArrayElective.get(currentChildPosition).getCid();
						Log.i("privacy page cid", cid + "");
					}
					privacyToggleButton.setChecked(false);
					privacyToggleButton.setSelected(false);
					privacyToggleButton.setText(myContext.getResources().getString(R.string.close));
					YesOrNo = "Y";

					mThreadHandler.post(getPrivate);
				}
				// Assigned after posting; mHandler still sees it, because the reply message is
				// handled on the main thread only after this onClick returns.
				tmptoggle = privacyToggleButton;
			}
		});

		return singleCourseView;
	}

	/**
	 * Groups other than 0 and 1 have no children; getGroupCount reports exactly two groups.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		if (groupPosition == 0) {
			return courseResultArrayCompulsory.size();
		} else if (groupPosition == 1) {
			return courseResultArrayElective.size();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return 2;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
		LayoutInflater infalInflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View headTitleView = infalInflater.inflate(R.layout.privacy_group_cell, null);

		TextView complusoryWord = (TextView) headTitleView.findViewById(R.id.complusoryWord);
		if (groupPosition == 0) {
			complusoryWord.setText(myContext.getResources().getString(R.string.complusive_course));
		} else if (groupPosition == 1) {
			complusoryWord.setText(myContext.getResources().getString(R.string.elective_course));
		}

		return headTitleView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return ignoreDisabled;
	}

	/**
	 * Runs on the worker thread. It shows the loading dialog, posts URLs.postPrivateURL(cid,
	 * YesOrNo) with Member.param, and hands a "success" reply to mHandler for the state change.
	 */
	private Runnable getPrivate = new Runnable() {

		@Override
		public void run() {
			LoadingDialog();

			// Stays null when any of the caught exceptions is thrown, which leads to the plain
			// dismiss branch below.
			JSONObject json = null;

			try {
				String getURL = URLs.postPrivateURL(cid, YesOrNo);

				json = getJSON.postJSONObject(getJSON.httpClient, getURL, Member.param);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (json != null) {
				// Defaults to empty, so a reply without a "result" key or with any value other
				// than "success" only closes the dialog and leaves the course data unchanged.
				String result = "";
				try {
					result = json.getString("result");
					Log.i("result", result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (result.equals("success")) {
					mHandler.sendEmptyMessage(SUBMIT_SUCCESS);
				} else {
					DismissDialog();
				}
			} else {
				DismissDialog();
			}
		}
	};

	/**
	 * Dismisses any dialog still showing before building a new one, so daloading holds only the
	 * latest dialog; it is not cancelable, so only DismissDialog closes it.
	 */
	private void LoadingDialog() {
		if (daloading != null) {
			daloading.dismiss();
		}
		daloading = new Dialog(myContext);
		daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
		daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		daloading.setContentView(R.layout.loading);
		daloading.setCancelable(false);
		daloading.show();
	}

	/**
	 * Does nothing before the first LoadingDialog call, while daloading is still null.
	 */
	private void DismissDialog() {
		if (daloading != null) {
			daloading.dismiss();
		}
	}
}
