/*
 * Drives a personal settings screen as an expandable list in which each group opens a single child
 * row holding a form: password change and account unlinking under group 0, and a language picker
 * under group 1. Click handlers run on the UI thread, show a non-cancelable loading dialog, then
 * post a Runnable to the background handler passed in by the caller. That Runnable does any
 * network work and reports back by sending a message code to mHandler, which dismisses the dialog
 * and shows the outcome. The password fields and the loading dialog are instance state shared by
 * the click handlers, the Runnables and mHandler, while the expansion callbacks keep one group
 * open at a time.
 */
package valrilio.horizons.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.IndexActivity;
import valrilio.horizons.PersonalSettingFragment;
import valrilio.horizons.R;
import valrilio.horizons.fcm.FCMService;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.URLs;

/**
 * Holds the background Handler and HandlerThread from the constructor, and the
 * PersonalSettingFragment whose activity supplies the SharedPreferences and is restarted after a
 * language change.
 */
public class PersonalSettingExpAdapter extends BaseExpandableListAdapter {
	private Context myContext;
	/**
	 * Its length is what getGroupCount reports, so group positions run from 0 to
	 * arrGroupelements.length - 1, and getGroupView only fills rows whose position is below it.
	 */
	private String[] arrGroupelements = {"重設密碼"};
    /**
     * lastExpandedGroupPosition is the group open before the current expansion and
     * currentExpandedGroupPosition is the one most recently expanded; both start at 0 and are
     * compared in onGroupExpanded and onGroupCollapsed.
     */
    private int lastExpandedGroupPosition = 0;
    private int currentExpandedGroupPosition = 0;
    private ExpandableListView expListView;
    private static int currentGroupPosition;
    /**
     * Public and static, so code anywhere can change what areAllItemsEnabled reports for every
     * instance at once.
     */
    public static boolean ignoreDisabled=false;
    private HandlerThread mThread;
    /**
     * Message codes read from msg.what in mHandler's switch; they only need to differ from each
     * other and from the other codes below.
     */
    private final int WRONGPW = 9998878, ChangePWSuccess = 9998870, ChangePWFail = 9997700, UNLINKED_MANGOAPPS = 9997788;
    private Handler mThreadHandler;
    private AQuery aq;
    /**
     * Filled from the form on each submit click before changePW is posted, then read by changePW
     * on the background thread.
     */
    private String oldpassword = "", newpassword1 = "", newpassword2 = "";
    /**
     * The single loading dialog; each action dismisses any earlier one before showing a new one,
     * and each handled mHandler case dismisses it when the result arrives.
     */
    private Dialog daloading;
    private PersonalSettingFragment psf;
    private final int ChangeLocaleFail = 10789969, ChangeLocaleSuccess = 89707098;
    private final int Playing = 93730947;
    private final int GOEXAM = 309378393;
    private  final int FOURFIFTH = 93093029;
    private final int DONE = 5349;
	/**
	 * mThreadHandler is where the Runnables below are posted, so the thread it belongs to performs
	 * their network calls.
	 */
	public PersonalSettingExpAdapter(Context myContext, ExpandableListView expListView, Handler mThreadHandler, HandlerThread mThread, PersonalSettingFragment psf) {
		super();
		this.myContext = myContext;
        this.expListView = expListView;
        this.mThreadHandler = mThreadHandler;
        this.mThread = mThread;
        this.psf = psf;
	}
    public Context getContext() {
        return myContext;
    }

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group has exactly one child, which holds the whole form for that setting.
		return 1;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so each call binds
        // fresh listeners to the EditTexts of the row it returns.
        if (groupPosition == 0) {
            LayoutInflater infalInflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.personal_setting_child_row, parent, false);
            // cp holds the password form and cannotcp the explanation; the login type checks below
            // make exactly one of them visible.
            LinearLayout cp = (LinearLayout) convertView.findViewById(R.id.changePassword);
            RelativeLayout cannotcp = (RelativeLayout) convertView.findViewById(R.id.cannotChangePassword);
            TextView reason = (TextView) convertView.findViewById(R.id.noPasswordChangeReason);
            // Accounts signed in through Facebook or Google Plus get the form hidden and a message
            // pointing them to that provider; any other login type, including null, shows the form
            // because the literal is on the left of equals.
            if ("facebook".equals(Member.LoginType)){
                cp.setVisibility(View.GONE);
                cannotcp.setVisibility(View.VISIBLE);
                reason.setText(myContext.getText(R.string.please_change_password_with_facebook_application));
            }
            else if ("google_plus".equals(Member.LoginType)){
                cp.setVisibility(View.GONE);
                cannotcp.setVisibility(View.VISIBLE);
                reason.setText(myContext.getText(R.string.please_change_password_with_gp_application));
            }
            else {
                cp.setVisibility(View.VISIBLE);
                cannotcp.setVisibility(View.GONE);
            }
            final EditText oldpw = (EditText) convertView.findViewById(R.id.oldpw);
            final EditText newpw1 = (EditText) convertView.findViewById(R.id.newpw1);
            final EditText newpw2 = (EditText) convertView.findViewById(R.id.newpw2);
            TextView sn = (TextView) convertView.findViewById(R.id.submitnewpw);
            TextView unlinkMangoAcc = (TextView) convertView.findViewById(R.id.unlink_mango);
            // The unlink link shows only while Member.mangoAppsLinked is positive; the
            // notifyDataSetChanged after unlinkMango rebuilds this row so its visibility follows
            // the updated count.
            unlinkMangoAcc.setVisibility(Member.mangoAppsLinked > 0 ? View.VISIBLE : View.GONE);
            unlinkMangoAcc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replaces any dialog still showing so only one spinner is on screen;
                    // setCancelable(false) keeps the user from dismissing it before mHandler does.
                    if (daloading != null)
                        daloading.dismiss();
                    daloading = new Dialog(myContext);
                    daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    daloading.setContentView(R.layout.loading);
                    daloading.setCancelable(false);
                    daloading.show();
                    // The request runs on mThreadHandler's thread, so this click handler returns
                    // at once with the spinner showing.
                    mThreadHandler.post(unlinkMango);
                }
            });
            sn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The three values are copied into fields because changePW runs later on the
                    // other thread and has no reference to these views.
                    oldpassword = oldpw.getText().toString();
                    newpassword1 = newpw1.getText().toString();
                    newpassword2 = newpw2.getText().toString();

                    // Checks run in order (old password, new password, confirmation), each must be
                    // non-empty, and the first empty one gives its own toast; the request starts
                    // only when both new entries match. Example: old "a", new "b", confirm "c"
                    // gives the incorrect-confirmation toast and no request.
                    if (oldpassword != null && !oldpassword.equals("")) {
                        if (newpassword1 != null && !newpassword1.equals("")) {
                            if (newpassword2 != null && !newpassword2.equals("")) {
                                if (!newpassword1.equals(newpassword2)) {
                                    Toast.makeText(myContext, myContext.getResources().getString(R.string.incorrect_confirm_password), Toast.LENGTH_SHORT).show();
                                } else if (newpassword1.equals(newpassword2)) {
                                    if (daloading != null)
                                        daloading.dismiss();
                                    daloading = new Dialog(myContext);
                                    daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    daloading.setContentView(R.layout.loading);
                                    daloading.setCancelable(false);
                                    daloading.show();
                                    mThreadHandler.post(changePW);
                                }
                            } else
                                Toast.makeText(myContext, myContext.getResources().getString(R.string.please_enter_confirm_pw), Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(myContext, myContext.getResources().getString(R.string.please_enter_new_pw), Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(myContext, myContext.getResources().getString(R.string.please_enter_old_pw), Toast.LENGTH_SHORT).show();
                }
            });
        }
        else if (groupPosition == 1){
            LayoutInflater infalInflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // As in group 0, a new row is built on each call, with listeners capturing the four
            // language views.
            convertView = infalInflater.inflate(R.layout.personal_setting_child_row2, null);
            final TextView englishtv, chinese_tradtv, chinese_simtv, thaitv;
            englishtv = (TextView)convertView.findViewById(R.id.englishtv);
            chinese_tradtv = (TextView)convertView.findViewById(R.id.chinese_tradtv);
            chinese_simtv = (TextView)convertView.findViewById(R.id.chinese_simtv);
            thaitv = (TextView) convertView.findViewById(R.id.thaitv);
            // The preferences file "ValriLio" holds current_locale; the editor spe is shared by
            // all four click handlers below.
            final SharedPreferences td = psf.getActivity().getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
            final SharedPreferences.Editor spe = td.edit();
            // Matching is by substring in this order: "en" first, then "zh" split into traditional
            // when it also contains HK or TW and simplified otherwise, then "th". For "zh_TW" the
            // traditional view is highlighted; the default "" matches nothing and leaves every
            // view with its layout colours.
            String currentLocale = td.getString("current_locale", "");
            if (currentLocale.contains("en") ){
                // The selected language gets light text on the dark background and the others the
                // reverse pair; the click handlers repeat the same pairs so the highlight moves
                // without rebuilding the row.
                englishtv.setTextColor((Color.parseColor("#eae8df")));
                englishtv.setBackgroundColor(Color.parseColor("#575653"));
                chinese_tradtv.setTextColor((Color.parseColor("#575653")));
                chinese_tradtv.setBackgroundColor(Color.parseColor("#eae8df"));
                chinese_simtv.setTextColor((Color.parseColor("#575653")));
                chinese_simtv.setBackgroundColor(Color.parseColor("#eae8df"));
                thaitv.setTextColor((Color.parseColor("#575653")));
                thaitv.setBackgroundColor(Color.parseColor("#eae8df"));
            }
            else if (currentLocale.contains("zh")){
                if (currentLocale.contains("HK") || currentLocale.contains("TW")){
                    englishtv.setTextColor((Color.parseColor("#575653")));
                    englishtv.setBackgroundColor(Color.parseColor("#eae8df"));
                    chinese_tradtv.setTextColor((Color.parseColor("#eae8df")));
                    chinese_tradtv.setBackgroundColor(Color.parseColor("#575653"));
                    chinese_simtv.setTextColor((Color.parseColor("#575653")));
                    chinese_simtv.setBackgroundColor(Color.parseColor("#eae8df"));
                    thaitv.setTextColor((Color.parseColor("#575653")));
                    thaitv.setBackgroundColor(Color.parseColor("#eae8df"));
                }
                else{
                    englishtv.setTextColor((Color.parseColor("#575653")));
                    englishtv.setBackgroundColor(Color.parseColor("#eae8df"));
                    chinese_tradtv.setTextColor((Color.parseColor("#575653")));
                    chinese_tradtv.setBackgroundColor(Color.parseColor("#eae8df"));
                    chinese_simtv.setTextColor((Color.parseColor("#eae8df")));
                    chinese_simtv.setBackgroundColor(Color.parseColor("#575653"));
                    thaitv.setTextColor((Color.parseColor("#575653")));
                    thaitv.setBackgroundColor(Color.parseColor("#eae8df"));
                }
            }
            else if (currentLocale.contains("th")){
                englishtv.setTextColor((Color.parseColor("#575653")));
                englishtv.setBackgroundColor(Color.parseColor("#eae8df"));
                chinese_tradtv.setTextColor((Color.parseColor("#575653")));
                chinese_tradtv.setBackgroundColor(Color.parseColor("#eae8df"));
                chinese_simtv.setTextColor((Color.parseColor("#575653")));
                chinese_simtv.setBackgroundColor(Color.parseColor("#eae8df"));
                thaitv.setTextColor((Color.parseColor("#eae8df")));
                thaitv.setBackgroundColor(Color.parseColor("#575653"));
            }
            // Each language handler highlights its own view, stores its locale code both in the
            // preferences and in Member.locale, shows the loading dialog and posts changeLocale,
            // which leads to the activity restart in mHandler.
            englishtv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    englishtv.setTextColor((Color.parseColor("#eae8df")));
                    englishtv.setBackgroundColor(Color.parseColor("#575653"));
                    chinese_tradtv.setTextColor((Color.parseColor("#575653")));
                    chinese_tradtv.setBackgroundColor(Color.parseColor("#eae8df"));
                    chinese_simtv.setTextColor((Color.parseColor("#575653")));
                    chinese_simtv.setBackgroundColor(Color.parseColor("#eae8df"));
                    thaitv.setTextColor((Color.parseColor("#575653")));
                    thaitv.setBackgroundColor(Color.parseColor("#eae8df"));
                    spe.putString("current_locale", "en_US");
                    Member.locale = "en_US";
                    // commit writes to disk before returning; on Honeycomb and later apply updates
                    // the in-memory preferences at once and writes in the background.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                        spe.commit();
                    else
                        spe.apply();

                    if (daloading != null)
                        daloading.dismiss();
                    daloading = new Dialog(myContext);
                    daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    daloading.setContentView(R.layout.loading);
                    daloading.setCancelable(false);
                    daloading.show();
                    mThreadHandler.post(changeLocale);
                }
            });
            chinese_tradtv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    englishtv.setTextColor((Color.parseColor("#575653")));
                    englishtv.setBackgroundColor(Color.parseColor("#eae8df"));
                    chinese_tradtv.setTextColor((Color.parseColor("#eae8df")));
                    chinese_tradtv.setBackgroundColor(Color.parseColor("#575653"));
                    chinese_simtv.setTextColor((Color.parseColor("#575653")));
                    chinese_simtv.setBackgroundColor(Color.parseColor("#eae8df"));
                    thaitv.setTextColor((Color.parseColor("#575653")));
                    thaitv.setBackgroundColor(Color.parseColor("#eae8df"));
                    // Stored as zh_TW, which the check above reads back as traditional because it
                    // contains both "zh" and "TW".
                    spe.putString("current_locale", "zh_TW");
                    Member.locale = "zh_TW";
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                        spe.commit();
                    else
                        spe.apply();

                    if (daloading != null)
                        daloading.dismiss();
                    daloading = new Dialog(myContext);
                    daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    daloading.setContentView(R.layout.loading);
                    daloading.setCancelable(false);
                    daloading.show();
                    mThreadHandler.post(changeLocale);
                }
            });
            chinese_simtv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    englishtv.setTextColor((Color.parseColor("#575653")));
                    englishtv.setBackgroundColor(Color.parseColor("#eae8df"));
                    chinese_tradtv.setTextColor((Color.parseColor("#575653")));
                    chinese_tradtv.setBackgroundColor(Color.parseColor("#eae8df"));
                    chinese_simtv.setTextColor((Color.parseColor("#eae8df")));
                    chinese_simtv.setBackgroundColor(Color.parseColor("#575653"));
                    thaitv.setTextColor((Color.parseColor("#575653")));
                    thaitv.setBackgroundColor(Color.parseColor("#eae8df"));
                    // zh_CN contains "zh" but neither HK nor TW, so on the next load the
                    // simplified view is highlighted.
                    spe.putString("current_locale", "zh_CN");
                    Member.locale = "zh_CN";
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                        spe.commit();
                    else
                        spe.apply();

                    if (daloading != null)
                        daloading.dismiss();
                    daloading = new Dialog(myContext);
                    daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    daloading.setContentView(R.layout.loading);
                    daloading.setCancelable(false);
                    daloading.show();
                    mThreadHandler.post(changeLocale);
                }
            });
            thaitv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    englishtv.setTextColor((Color.parseColor("#575653")));
                    englishtv.setBackgroundColor(Color.parseColor("#eae8df"));
                    chinese_tradtv.setTextColor((Color.parseColor("#575653")));
                    chinese_tradtv.setBackgroundColor(Color.parseColor("#eae8df"));
                    chinese_simtv.setTextColor((Color.parseColor("#575653")));
                    chinese_simtv.setBackgroundColor(Color.parseColor("#eae8df"));
                    thaitv.setTextColor((Color.parseColor("#eae8df")));
                    thaitv.setBackgroundColor(Color.parseColor("#575653"));
                    // th_TH contains neither "en" nor "zh", so the earlier branches skip it and
                    // the "th" check selects the Thai view.
                    spe.putString("current_locale", "th_TH");
                    Member.locale = "th_TH";
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                        spe.commit();
                    else
                        spe.apply();

                    if (daloading != null)
                        daloading.dismiss();
                    daloading = new Dialog(myContext);
                    daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    daloading.setContentView(R.layout.loading);
                    daloading.setCancelable(false);
                    daloading.show();
                    mThreadHandler.post(changeLocale);
                }
            });
        }
		// For any position other than 0 or 1, convertView is returned exactly as passed in.
		return convertView;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return arrGroupelements.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every group and child id is 0, which matches hasStableIds returning false.
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
        LayoutInflater infalInflater;
		if (groupPosition < arrGroupelements.length) {
			// Unlike child rows, group rows reuse convertView, so the text, icon and arrow are all
			// set again on each call to overwrite a recycled row's old values.
			if (convertView == null) {
                infalInflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.personal_setting_group_row, parent, false);
			}
			TextView text = (TextView) convertView.findViewById(R.id.resetPasswordTitle);
            ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
			ImageView icon = (ImageView) convertView.findViewById(R.id.title_icon);
            if(groupPosition == 0) {
                text.setText(myContext.getResources().getString(R.string.resetPassword));
                icon.setImageResource(R.drawable.setting_icon1);
            }
            else if(groupPosition == 1) {
                text.setText(myContext.getResources().getString(R.string.language));
                icon.setImageResource(R.drawable.translate);
            }
            // The arrow points down while the group is open and right while it is closed.
            if(isExpanded)
                arrow.setImageResource(R.drawable.down_arrow);
            else
                arrow.setImageResource(R.drawable.right_arrow);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are all 0 and cannot identify rows, so the list is told not to track them by id.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

   @Override
    public boolean areAllItemsEnabled()
    {
           // Returns the static flag rather than a fixed value, so it changes for all adapters
           // whenever ignoreDisabled is set.
           return ignoreDisabled;
    }


        @Override
        public void onGroupExpanded(int groupPosition) {
            // Example: with group 0 open, expanding group 1 sets current to 1, collapses 0 because
            // it differs from last, then sets last to 1; re-expanding the already recorded group
            // skips the collapse.
            this.currentExpandedGroupPosition = groupPosition;
            Log.d("expand", "expand2"+lastExpandedGroupPosition+""+groupPosition+""+this.currentExpandedGroupPosition);
            // only one group stays expanded at a time
            if(groupPosition != lastExpandedGroupPosition){
                expListView.collapseGroup(lastExpandedGroupPosition);
            }
            super.onGroupExpanded(groupPosition);
            // Updated only after the collapse call, so a collapse callback fired during the switch
            // still sees the old position in lastExpandedGroupPosition.
            this.lastExpandedGroupPosition = groupPosition;
            Log.d("expand", "1"+lastExpandedGroupPosition+""+groupPosition+""+this.currentExpandedGroupPosition);
        }
        @Override
        public void onGroupCollapsed(int groupPosition) {
            Log.d("collapsed", "collapse2"+lastExpandedGroupPosition+""+groupPosition+""+this.currentExpandedGroupPosition);
            // Once an expansion has finished, current and last are equal, so a later collapse
            // re-expands the current group and it stays open; if this runs mid-switch, last still
            // holds the old group and that group is collapsed instead.
            if(this.currentExpandedGroupPosition == lastExpandedGroupPosition){
                expListView.expandGroup(this.currentExpandedGroupPosition);
            }
            else if(this.currentExpandedGroupPosition != lastExpandedGroupPosition) {
                expListView.collapseGroup(lastExpandedGroupPosition);
            }
            super.onGroupCollapsed(groupPosition);
            Log.d("collapsed", "collapsed1"+lastExpandedGroupPosition+""+groupPosition+""+this.currentExpandedGroupPosition);
        }


    // verifies the old password by logging in, then updates the profile with the new one
    private Runnable changePW = new Runnable() {
        // Runs on mThreadHandler's thread. Logging in with oldpassword is the only check of the
        // old password, and its "result" picks the path: "fail" sends WRONGPW, "success" goes on
        // to the profile update, and anything else sends ChangePWFail.
        public void run() {
            // Starts as an empty object so that, if the request throws, the lookup below still has
            // an object to read.
            JSONObject json = new JSONObject();
            try {
                String URL = URLs.postLoginURL(getContext(), Member.employeeId, oldpassword, FCMService.getDeviceToken());
                json = getJSON.postJSONObject(getJSON.httpClient, URL, Member.param);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String status = "";

            try {
                // On an empty object this throws, status stays "" and the final else sends
                // ChangePWFail. Example: an IOException in the login request ends with the
                // change-password-failed toast, not the wrong-password one.
                status = json.getString("result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (status.equals("fail")) {
                mHandler.sendEmptyMessage(WRONGPW);
            } else if (status.equals("success")) {

                try {
                    // The value sent is newpassword2, which the click handler already checked
                    // equals newpassword1.
                    String URL2 = URLs.postUpdateProfileURL(newpassword2, null, null);
                    JSONObject json2 = getJSON.postJSONObject(getJSON.httpClient, URL2, Member.param);
                    String status2 = json2.getString("result");

                    // Any result other than "success", and each caught exception below, reports
                    // ChangePWFail.
                    if (status2.equals("success")) {
                        mHandler.sendEmptyMessage(ChangePWSuccess);
                    } else
                        mHandler.sendEmptyMessage(ChangePWFail);

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(ChangePWFail);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(ChangePWFail);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(ChangePWFail);
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(ChangePWFail);
                }

            } else
                mHandler.sendEmptyMessage(ChangePWFail);

        }
    };

    /**
     * Does no network work, since the click handler already saved the locale; it only sends
     * ChangeLocaleSuccess, and passing through the background thread and back puts the restart on
     * the UI queue after the click handler has shown the dialog.
     */
    private Runnable changeLocale = new Runnable() {
        @Override
        public void run() {
                mHandler.sendEmptyMessage(ChangeLocaleSuccess);
        }
    };

    /**
     * Asks the server to unlink the account and takes the new link count from the
     * "mangoAppsLinked" field of its reply.
     */
    private Runnable unlinkMango = new Runnable() {
        @Override
        public void run() {
            // Stays empty if the request throws, so optInt below falls back to the current count.
            JSONObject json = new JSONObject();
            try {
                String url = URLs.postUnlinkMangoURL();
                json = getJSON.postJSONObject(getJSON.httpClient, url, Member.param);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // optInt keeps the old count when the field is missing or the request failed. Example:
            // a count of 1 and an IOException leave 1, so mHandler shows the network error; a
            // reply with 0 gives the unlinked toast and hides the link.
            Member.mangoAppsLinked = json.optInt("mangoAppsLinked", Member.mangoAppsLinked);
            // The count travels as a boxed Integer in msg.obj, which mHandler casts back.
            Message msg = mHandler.obtainMessage(UNLINKED_MANGOAPPS, Member.mangoAppsLinked);
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Built with the no-argument constructor, so it uses the Looper of the thread that constructs
     * the adapter, and handleMessage touches dialogs, toasts and the activity from that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UNLINKED_MANGOAPPS:
                    if (daloading != null)
                        daloading.dismiss();
                    // A positive count means the link still exists, so the retry message is shown;
                    // zero or less reports success. notifyDataSetChanged rebuilds the child row so
                    // the unlink link's visibility matches the new count.
                    Toast.makeText(getContext(), (Integer) msg.obj > 0 ? R.string.network_error_please_retry : R.string.unlinkedMangoApps, Toast.LENGTH_SHORT).show();
                    notifyDataSetChanged(); break;
                case WRONGPW:
                    if (daloading != null)
                        daloading.dismiss();
                    // WRONGPW is sent only for a "fail" login result, the one case reported as a
                    // wrong old password.
                    Toast.makeText(myContext, myContext.getResources().getString(R.string.incorrect_old_password), Toast.LENGTH_SHORT).show();
                    break;
                case ChangePWSuccess:
                    if (daloading != null)
                        daloading.dismiss();
                    Toast.makeText(myContext, myContext.getResources().getString(R.string.change_password_success), Toast.LENGTH_SHORT).show();
                    break;
                case ChangePWFail:
                    if (daloading != null)
                        daloading.dismiss();
                    // Covers the other failures of changePW: network or parsing errors, or an
                    // unexpected result in either request.
                    Toast.makeText(myContext, myContext.getResources().getString(R.string.change_password_fail), Toast.LENGTH_SHORT).show();
                    break;

                case ChangeLocaleSuccess:
                    if (daloading != null)
                        daloading.dismiss();

                    // Starts IndexActivity and finishes the fragment's activity, so the screens
                    // are rebuilt with the locale already saved in the preferences and
                    // Member.locale.
                    Intent intent = new Intent();
                    intent.setClass(psf.getActivity(), IndexActivity.class);
                    psf.getActivity().startActivity(intent);
                    psf.getActivity().finish();

                    break;
                case ChangeLocaleFail:
                    if (daloading != null)
                        daloading.dismiss();
                    Toast.makeText(myContext, myContext.getResources().getString(R.string.change_locale_fail), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


}
