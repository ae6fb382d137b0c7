/*
 * Applies the language saved in preferences to the app's resources, then shows a screen where the
 * signed-in member writes a comment for Module.currentMid. A button press fills the shared param
 * list with the member token, member id, comment text and module id, clears the input, shows a
 * blocking loading dialog and posts leaveCommentRunnable to the worker thread. The runnable sends
 * param to the server and reports to mHandler on the UI thread. On success mHandler opens
 * CommentFragment on the back stack; otherwise it shows a dialog whose reconnect button posts the
 * same runnable again with the same param.
 */
package valrilio.horizons;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.androidquery.AQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.URLs;

public class CommentLeaveFragment extends Fragment {
    private AQuery aq;
    private Dialog daloading, danoconnection;
    private EditText leaveComment;
    private String message;
    private ListView listView;
    private HandlerThread mThread;
    private Handler mThreadHandler;
    private int folderId = 0;
    /**
     * Message codes sent from the worker thread to mHandler; handleMessage acts on
     * FINISHEDLOADCOMMENT and NOCONNECTION.
     */
    private final int FINISHEDLOADCOMMENT = 999123;
    private final int STAY = 999887;
    private final int NOCONNECTION = 999888;
    /**
     * Request fields for the comment post. The click handler rebuilds the list and
     * leaveCommentRunnable reads it on mThread, so a retry resends whatever the last press stored.
     */
    private List<NameValuePair> param = new ArrayList<NameValuePair>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources resource = getResources();
        SharedPreferences prefs = getActivity().getSharedPreferences("ValriLio",
                Context.MODE_PRIVATE);
        // A saved value that matches none of the cases below gets Locale.US.
        String locale = prefs.getString("current_locale", "");
        Log.i("locale", locale);
        DisplayMetrics dm = resource.getDisplayMetrics();
        Configuration conf = resource.getConfiguration();
        // Only the two Chinese codes must match exactly; the rest match by prefix, so "pt_BR"
        // takes the pt branch, while "zh_HK" matches nothing and falls to Locale.US.
        if (locale.equals("zh_TW")) {
            conf.locale = Locale.TRADITIONAL_CHINESE;
        } else if (locale.equals("zh_CN")) {
            conf.locale = Locale.SIMPLIFIED_CHINESE;
        } else if (locale.startsWith("th")) {
            // The three-argument Locale constructor takes language, country and variant.
            conf.locale = new Locale("th", "th", "TH");
        } else if (locale.startsWith("ro")) {
            conf.locale = new Locale("ro", "ro", "RO");
        }else if (locale.startsWith("es")) {
            conf.locale = new Locale("es", "es", "ES");
        }else if (locale.startsWith("pt")) {
            conf.locale = new Locale("pt", "pt", "PT");
        }else if (locale.startsWith("de")) {
            conf.locale = new Locale("de", "de", "DE");
        }else if (locale.startsWith("fr")) {
            conf.locale = new Locale("fr", "fr", "FR");
        }else if (locale.startsWith("it")) {
            conf.locale = new Locale("it", "it", "IT");
        }else if (locale.startsWith("cs")) {
            conf.locale = new Locale("cs", "cs", "CS");
        }else if (locale.startsWith("sk")) {
            conf.locale = new Locale("sk", "sk", "SK");
        }else if (locale.startsWith("hu")) {
            conf.locale = new Locale("hu", "hu", "HU");
        }else if (locale.startsWith("ru")) {
            conf.locale = new Locale("ru", "ru", "RU");
        }else if (locale.startsWith("lt")) {
            conf.locale = new Locale("lt", "lt", "LT");
        }
        else if (locale.startsWith("lv")) {
            conf.locale = new Locale("lv", "lv", "LV");
        }
        else if (locale.startsWith("vi")) {
            conf.locale = new Locale("vi", "vi", "VI");
        }
        else {
            conf.locale = Locale.US;
        }
        // The resources are updated before the layout is inflated below, so strings in this screen
        // load in the chosen language.
        resource.updateConfiguration(conf, dm);

        // Each onCreateView starts a new looper thread, which onDestroyView quits.
        mThread = new HandlerThread("name");
        mThread.start();
        // Runnables posted here run on mThread, off the UI thread, one at a time in the order
        // posted.
        mThreadHandler = new Handler(mThread.getLooper());

        PageControl.setCurrentPage(PageControl.COMMENT_LEAVE);
        View rootView = inflater.inflate(R.layout.comment_leave, container, false);
        IndexActivity.viewActionsContentView.setSwipingType(0);

        FrameLayout leftmenuimage = (FrameLayout) rootView.findViewById(R.id.leftmenu_call);
        // Toggles the activity's shared side-menu view between showing the menu and showing the
        // content.
        leftmenuimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IndexActivity.viewActionsContentView.isActionsShown()) {
                    IndexActivity.viewActionsContentView.showContent();
                } else {
                    IndexActivity.viewActionsContentView.showActions();
                }
            }
        });
        Button leaveCommentButton = (Button) rootView.findViewById(R.id.leaveCommentButton);
        ImageView userPic = (ImageView) rootView.findViewById(R.id.userPic);
        leaveComment = (EditText) rootView.findViewById(R.id.leaveComment);
        leaveCommentButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String leaveCommentStr = leaveComment.getText().toString();
                // Clearing first keeps each request to exactly four fields; without it, fields
                // from earlier presses would pile up in the same list.
                param.clear();
                param.add(new BasicNameValuePair("bt", Member.token));
                param.add(new BasicNameValuePair("bi", Member.memberId));
                param.add(new BasicNameValuePair("comment", leaveCommentStr));
                Log.i("Mid", "" + Module.currentMid);
                param.add(new BasicNameValuePair("mid", "" + Module.currentMid));
                // The text is already copied into param, so a failed post and its retry still send
                // it even though the box is now empty.
                leaveComment.setText("");
                // Any earlier loading dialog is closed before the field is replaced, so none is
                // left on screen without a reference.
                if (daloading != null)
                    daloading.dismiss();
                daloading = new Dialog(getActivity());
                daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                daloading.setContentView(R.layout.loading);
                // Not cancelable, so the user cannot close it while the post runs; mHandler or the
                // failure dialog closes it.
                daloading.setCancelable(false);
                daloading.show();
                mThreadHandler.post(leaveCommentRunnable);
            }
        });
        aq = new AQuery(getActivity(), rootView);
        aq.id(R.id.userPic).image(Link.getProfilePicURL(Member.memberId), false, false, 0, R.drawable.default_pic);
        return rootView;
    }

    /**
     * Called from mHandler, so it runs on the UI thread. It swaps the loading dialog for a failure
     * dialog: confirm only closes it and nothing is resent, while reconnect shows the loading
     * dialog again and queues retry on mThread.
     */
    private void noConnectionDialog(final Runnable retry) {
        if (daloading != null)
            daloading.dismiss();
        if (danoconnection != null)
            danoconnection.dismiss();
        danoconnection = new Dialog(getActivity());
        danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
        danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        danoconnection.setContentView(R.layout.connection_fail);
        danoconnection.setCancelable(false);
        Button confirm = (Button) danoconnection.findViewById(R.id.confirm_connection_fail);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (danoconnection != null)
                    danoconnection.dismiss();
            }
        });
        Button reconnect = (Button) danoconnection.findViewById(R.id.reconnect);
        reconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (daloading != null)
                    daloading.dismiss();
                if (danoconnection != null)
                    danoconnection.dismiss();
                if (daloading != null)
                    daloading.dismiss();
                daloading = new Dialog(getActivity());
                daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                daloading.setContentView(R.layout.loading);
                daloading.setCancelable(false);
                daloading.show();
                // The retry reuses param as it stood, since nothing has cleared or refilled it.
                mThreadHandler.post(retry);
            }
        });
        danoconnection.show();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so
     * handleMessage runs there and can safely touch dialogs and fragments that the worker thread
     * must not.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FINISHEDLOADCOMMENT:
                    if (daloading != null)
                        daloading.dismiss();
                    // This screen is recorded as the previous page before the comment list opens.
                    PageControl.setPreviousPage(PageControl.COMMENT_LEAVE);
                    CommentFragment commentFragment = new CommentFragment();
                    FragmentManager manager = getFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();

                    // Adding to the back stack lets Back return to this screen instead of leaving
                    // the content area.
                    transaction.replace(R.id.content, commentFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
                case NOCONNECTION:
                    noConnectionDialog(leaveCommentRunnable);
                    break;
            }
        }
    };
    /**
     * Runs on mThread. Network and parse exceptions are only logged, leaving jsonObject2 as an
     * empty object. The missing "result" key then leaves result empty, so those failures, like
     * any result other than "success", reach the retry dialog through mHandler.
     */
    private Runnable leaveCommentRunnable = new Runnable() {
        @Override
        public void run() {
            JSONObject jsonObject2 = new JSONObject();
            try {
                jsonObject2 = getJSON.postJSONObject(getJSON.httpClient, URLs.postSendCommentURL(), param);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String result = "";
            try {
                result = jsonObject2.getString("result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (result.equals("success")) {
                mHandler.sendEmptyMessage(FINISHEDLOADCOMMENT);
            } else {
                mHandler.sendEmptyMessage(NOCONNECTION);
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Quitting drops runnables still queued on mThread; one already running still finishes and
        // its message still reaches mHandler.
        mThread.quit();
    }
}
