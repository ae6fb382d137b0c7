/*
 * Runs the sign-in screen and, once a session exists, loads and caches the data the main screen
 * needs before switching to IndexActivity. Network work is posted as Runnables to one
 * HandlerThread through mThreadHandler, so requests run one at a time in posting order. mHandler,
 * built on the main looper, performs the final switch. onCreate sets the language, the shared HTTP
 * client and the saved session, then checkVersion chooses between an update prompt, a pending
 * registration ticket, an automatic authorization with saved credentials, or leaving the login
 * choice screen up. Successful logins end in an authorization request whose version stamps decide,
 * in getUserJson, folderRunnable and courseRunnable, whether to download or reuse the JSON cached
 * in preferences. State moves through static fields on Member, Course, Folder and Bookmark, so the
 * order of these calls matters.
 */
package valrilio.horizons;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.fcm.FCMService;
import valrilio.horizons.functions.InternetState;
import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.TimeManager;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.mango.AuthActivity;
import valrilio.horizons.objects.AppVersion;
import valrilio.horizons.objects.Background;
import valrilio.horizons.objects.Bookmark;
import valrilio.horizons.objects.Brand;
import valrilio.horizons.objects.Caches;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Folder;
import valrilio.horizons.objects.FolderOrder;
import valrilio.horizons.objects.ForgetPassword;
import valrilio.horizons.objects.Image;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.Product;
import valrilio.horizons.objects.Profile;
import valrilio.horizons.objects.PublicReg;
import valrilio.horizons.objects.Screen;
import valrilio.horizons.objects.URLs;
import valrilio.horizons.utils.AlertDialogFragment;

/**
 * Fields are written by click handlers on the UI thread and read by the Runnables on
 * mThreadHandler's thread. For example, loginClick fills tmp_username and tmp_password just before
 * posting checkLoginRunnable, which reads them when it builds its URL.
 */
public class LoginActivity extends Activity {
    public static int isGoogleServiceAvaliable;
    private Context context;
    private static final String TAG = "LoginActivity";
    private FrameLayout public_reg, login_choose, username_login, signup;
    private EditText login_username_input, login_password_input, public_reg_email_input, public_reg_password_input;
    /**
     * Captured once in onCreate from TimeManager. On builds where Link.isgoogleversion is false it
     * is the version value sent in every authorization URL, and it is also copied into
     * Profile.version.
     */
    private String currentTime;
    /**
     * There is a single background looper. Every network Runnable goes through mThreadHandler, so
     * work runs strictly one item after another. checkAuthorizeRunnable relies on this when it
     * queues folderRunnable before courseRunnable.
     */
    private HandlerThread mThread;
    private Handler mThreadHandler;
    /**
     * Each data set has a pair of stamps. Last is the stamp saved with the cached JSON, and
     * Current is the stamp the latest authorization reply reported. updateDates fills both. A
     * loader downloads when the pair differs, when either is 0, or when no JSON is stored. The
     * fields are static, so Current values survive into a later instance of this activity within
     * the same process.
     */
    private static long jsonCourseLastUpdateDate, jsonCourseCurrentUpdateDate, jsonFolderLastUpdateDate, jsonFolderCurrentUpdateDate, jsonLikeLastUpdateDate, jsonLikeCurrentUpdateDate, jsonKeywordLastUpdateDate, jsonKeywordCurrentUpdateDate, jsonUserLastUpdateDate, jsonUserCurrentUpdateDate;
    /**
     * sp and spe point at the main preference file, and several Runnables reassign them just
     * before writing. sp2 and spe2 point at a second file that only holds employeeId, which
     * onCreate reads to prefill the username box.
     */
    private SharedPreferences sp, sp2;
    private SharedPreferences.Editor spe, spe2;

    /**
     * Each field holds the current instance of one dialog. Most code dismisses the old instance
     * before building a new one and storing it here. daloading is the spinner shown while a
     * Runnable works, and most success and failure paths dismiss it through this field.
     */
    private Dialog daloading, dapasswordreset, daforgetpassword, daconnectionfail, daresetpassword, daemailsend, daenterdefaultpassword, daloginfail, daenterpubvercode;

    private LoginActivity loginActivity = this;// this activity
    /**
     * Holds the latest login or authorization reply for checkLoginRunnable, checkConfirmCode and
     * MangoLoginRunnable. continueLogin reads the authorization reply from this field when it
     * runs, not from a local copy.
     */
    private JSONObject jsonObject1 = new JSONObject();
    private String tmp_username, tmp_password, tmp_pub_email, tmp_pub_password, tmp_pub_verfy_code;
    /**
     * Message code that mHandler answers by starting IndexActivity. folderRunnable sends it when
     * the index folder list is ready.
     */
    private final int GOTOLOADING = 999666;
    /**
     * Counts automatic retries after an authorization reply that is not success.
     * checkLoginRunnable and MangoLoginRunnable share this counter, and it is set back to 0 when
     * the retry limit is reached.
     */
    private int retryLogin = 0 ;
    /**
     * Static copy of the server's forceUpdate flag, set by checkVersion. While it is true, the two
     * mode buttons post checkVersion again instead of opening a form.
     */
    public static boolean needupdate;
    /**
     * A value of 0 shows the forgot-password form in username mode and 1 shows it in
     * confirmation-code mode. Because it is a field, the choice carries over each time one of the
     * form copies is rebuilt. A validemail reply sets it to 1.
     */
    private int isemail = 0 ;
    /**
     * Holds 0 while the choice screen shows and 1 once a form is open. onKeyDown uses it to decide
     * what Back does.
     */
    private int isChooseLogin = 0 ;

    /**
     * These are set only when MangoLoginRunnable receives a mapping_login reply. While mangoappsId
     * is non-null, checkLoginRunnable sends the typed username and password to the mapping URL
     * together with these two values, instead of using the plain login URL.
     */
    private String mangoappsId = null, mangoappsKey = null;
    /**
     * Authorizes with the saved memberId and token, records the version stamps and stores the
     * branding values. It then loads the user profile inline and queues folderRunnable and
     * courseRunnable. checkVersion posts it for automatic login, and so do the ticket,
     * registration-code and fb paths once they have a token.
     */
    private Runnable checkAuthorizeRunnable = new Runnable() {
        @Override
        public void run() {
            String postIsAuthorizeURL = "";
            // Google builds send the versioned name built by getVersion. Other builds send the
            // start time captured in onCreate and copy it into Profile.version.
            if (Link.isgoogleversion) {
                postIsAuthorizeURL = URLs.postIsAuthorizeURL(LoginActivity.this, getVersion(), FCMService.getDeviceToken());
            } else {
                postIsAuthorizeURL = URLs.postIsAuthorizeURL(LoginActivity.this, currentTime, FCMService.getDeviceToken());
                Profile.version = currentTime;
            }
            try {
                jsonObject1 = getJSON.postJSONObject(getJSON.httpClient, postIsAuthorizeURL, Member.param);
                // A reply with no result, or with any value other than success, only removes the
                // spinner and leaves the login screen usable.
                if (jsonObject1.has("result") && jsonObject1.getString("result").equals("success")) {
                    if (jsonObject1.has("workshopAvailable")) {
                        Member.workshopAvailable = jsonObject1.getBoolean("workshopAvailable");
                    }
                    if (jsonObject1.has("version")) {
                        JSONObject jsonObject = jsonObject1.getJSONObject("version");
                        // This must run before getUserJson and the loaders, because they compare
                        // the stamps it sets.
                        updateDates(jsonObject);
                    }
                    sp = getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
                    spe = sp.edit();

                    // branding is read with getJSONObject, so a success reply that lacks it throws
                    // here. The catch below then turns it into the connection-failure dialog.
                    JSONObject json_data = jsonObject1.getJSONObject("branding");

                    // Each of the four values defaults to an empty string when the server omits
                    // it. The values are stored under the same keys in the main preference file.
                    Brand brand= new Brand(json_data.optString("menu_cell_bg",""),json_data.optString("menu_section_bg",""), json_data.optString("menu_header_bg",""), json_data.optString("menu_header_logo",""));

                    spe.putString("menu_cell_bg", brand.getCellBackgroundColor());
                    spe.putString("menu_section_bg", brand.getSectionBackgroundColor());
                    spe.putString("menu_header_bg", brand.getHeaderBackgroundColor());
                    spe.putString("menu_header_logo", brand.getLogoURL());
                    spe.commit();

                    // optInt gives 0 when the flag is absent, so a reply without it clears any
                    // earlier value on Member.
                    Member.mangoAppsLinked = jsonObject1.optInt("mangoAppsLinked", 0);

                    // getUserJson runs inline on this worker thread, so Member's course lists
                    // exist before courseRunnable marks bookmarks and enrolments. folderRunnable
                    // is queued first and sends GOTOLOADING. courseRunnable follows it on the same
                    // thread.
                    getUserJson();
                    mThreadHandler.post(folderRunnable);
                    mThreadHandler.post(courseRunnable);
                } else {
                    if (daloading != null) daloading.dismiss();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                // The retry button on the connection-failure dialog posts this same Runnable
                // again, repeating the whole authorization.
                setConnectionfailDialog(checkAuthorizeRunnable);
            }
        }
    };
    /**
     * Username-and-password login. A success reply fills Member and both preference files, and an
     * authorization request is then sent in the same run. A fail reply shows the login-failed
     * dialog. An exception in either request opens the connection-failure dialog, whose retry
     * reruns the whole login.
     */
    private Runnable checkLoginRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("checkLoginRunnable", "start");
            String url;
            // tmp_username and tmp_password come from loginClick, or from the password-reset
            // dialog after a successful password change.
            if (mangoappsId == null) {
                url = URLs.postLoginURL(LoginActivity.this, tmp_username, tmp_password, FCMService.getDeviceToken());
            } else {
                url = URLs.postMangoAppMappingURL(LoginActivity.this, tmp_username, tmp_password, FCMService.getDeviceToken(), mangoappsId, mangoappsKey);
            }

            JSONObject jsonObject = null;
            // This is set only on a success reply. It gates the authorization step below, so a
            // fail reply or an exception does not go on to authorize.
            boolean authorizeNeeded = false;

            try {
                String result = "";
                jsonObject = getJSON.postJSONObject(getJSON.httpClient, url, Member.param);
                if (jsonObject.has("result")) {
                    result = jsonObject.getString("result");
                }
                if (result != null && result.equals("success")) {
                    authorizeNeeded = true;
                    // Each user field is copied only when present. A missing field keeps whatever
                    // Member already held, for example the value restored from preferences in
                    // onCreate.
                    if (jsonObject.has("user")) {
                        JSONObject json_user = jsonObject.getJSONObject("user");
                        if (json_user.has("lastLogin")) {
                            Member.lastLogin = json_user.getString("lastLogin");
                        }
                        if (json_user.has("token")) {
                            Member.token = json_user.getString("token");
                        }
                        if (json_user.has("employeeId")) {
                            Member.employeeId = json_user.getString("employeeId");
                        }
                        if (json_user.has("memberId")) {
                            Member.memberId = json_user.getString("memberId");
                        }
                        if (json_user.has("level")) {
                            Member.level = json_user.getString("level");
                        }
                        if (json_user.has("name")) {
                            Member.name = json_user.getString("name");
                        }
                        if (json_user.has("email")) {
                            Member.email = json_user.getString("email");
                        }
                        if (json_user.has("imgUrl")) {
                            Member.imgUrl = json_user.getString("imgUrl");
                        }

                        // Unlike the fields above, this one is overwritten even when absent:
                        // optInt falls back to 0.
                        Member.mangoAppsLinked = json_user.optInt("mangoAppsLinked", 0);

                        sp = getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
                        spe = sp.edit();
                        // branding is required here too. Its absence throws to the catch and the
                        // connection-failure dialog, after Member has already been partly filled.
                        JSONObject json_data = jsonObject.getJSONObject("branding");

                        Brand brand= new Brand(json_data.optString("menu_cell_bg",""),json_data.optString("menu_section_bg",""), json_data.optString("menu_header_bg",""), json_data.optString("menu_header_logo",""));

                        spe.putString("menu_cell_bg", brand.getCellBackgroundColor());
                        spe.putString("menu_section_bg", brand.getSectionBackgroundColor());
                        spe.putString("menu_header_bg", brand.getHeaderBackgroundColor());
                        spe.putString("menu_header_logo", brand.getLogoURL());
                        // The session keys saved here are read back into Member by onCreate at the
                        // next start. That is how checkVersion can authorize again without the
                        // form. loginType is recorded as username.
                        spe.putString("token", Member.token);
                        spe.putString("memberId", Member.memberId);
                        spe.putString("name", Member.name);
                        spe.putString("lastLogin", Member.lastLogin);
                        spe.putString("employeeId", Member.employeeId);
                        spe.putString("loginType", "username");
                        spe.putString("memberImg", Member.imgUrl);
                        spe.commit();

                        // employeeId is also written to the second file, which onCreate reads to
                        // prefill the username field.
                        sp2 = getSharedPreferences("ValriLio_username", Context.MODE_PRIVATE);
                        spe2 = sp2.edit();
                        spe2.putString("employeeId", Member.employeeId);
                        spe2.commit();

                        Log.i("checkLoginRunnable", "memberId: " + Member.memberId + " employeeId: " + Member.employeeId);
                    }

                    if (jsonObject.has("workshopAvailable")) {
                        Member.workshopAvailable = jsonObject.getBoolean("workshopAvailable");
                    }
                } else if (result != null && result.equals("fail")) {
                    if (daloading != null) daloading.dismiss();
                    if (daloginfail != null) daloginfail.dismiss();
                    // A new login-failed dialog replaces any earlier one. Its only button
                    // dismisses whichever instance daloginfail holds.
                    daloginfail = new Dialog(loginActivity);
                    daloginfail.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    daloginfail.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    daloginfail.setContentView(R.layout.login_fail);
                    daloginfail.setCancelable(false);
                    Button confirm = (Button) daloginfail.findViewById(R.id.confirm_login_fail);
                    confirm.setOnClickListener(new LoginActivity.loginfailConfirmClick());
                    daloginfail.show();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                // this refers to the Runnable itself, so a retry repeats the login request with
                // the same tmp credentials.
                setConnectionfailDialog(this);
            }

            if (authorizeNeeded) {
                String postIsAuthorizeURL = "";
                if (Link.isgoogleversion) {
                    postIsAuthorizeURL = URLs.postIsAuthorizeURL(LoginActivity.this, getVersion(), FCMService.getDeviceToken());
                } else {
                    postIsAuthorizeURL = URLs.postIsAuthorizeURL(LoginActivity.this, currentTime, FCMService.getDeviceToken());
                    // Profile.version follows the value actually sent, matching the branch in
                    // checkAuthorizeRunnable.
                    Profile.version = currentTime;
                }
                try {
                    jsonObject1 = getJSON.postJSONObject(getJSON.httpClient, postIsAuthorizeURL, Member.param);
                    // getString throws when result is missing. The catch below turns that into the
                    // connection-failure dialog.
                    if (jsonObject1.getString("result").equals("success")) {
                        // Wrapped as a Runnable so it can run at once on this thread or later from
                        // the alert's callback. The later path posts it back to mThreadHandler,
                        // which keeps the profile download and the loaders on the worker thread.
                        Runnable continueLogin = new Runnable() {
                            @Override
                            public void run() {
                                if (jsonObject1.has("workshopAvailable")) {
                                    Member.workshopAvailable = jsonObject1.optBoolean("workshopAvailable");
                                }

                                if (jsonObject1.has("version")) {
                                    JSONObject version = jsonObject1.optJSONObject("version");
                                    updateDates(version);
                                }

                                getUserJson();
                                mThreadHandler.post(folderRunnable);
                                mThreadHandler.post(courseRunnable);
                            }
                        };

                        // The error code comes with the login response
                        JSONObject error = jsonObject.optJSONObject("error");
                        // optInt returns 0 for a missing code, so a missing error object and an
                        // error object without a code both continue at once. Example: an error
                        // object carrying code 3 first shows the mangoapps_disabled message, and
                        // the login continues when the alert's callback fires.
                        int code = (error != null ? error.optInt("code") : 0);
                        if (code != 0) {
                            final String finalErrorMessage = getString(R.string.mangoapps_disabled);
                            // The alert is a fragment shown through the fragment manager, so it is
                            // shown via runOnUiThread. Nothing else happens on this thread until
                            // the callback posts continueLogin.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialogFragment alert = AlertDialogFragment.newInstance(finalErrorMessage);
                                    alert.setCallback(new Function0<Unit>() {
                                        @Override
                                        public Unit invoke() {
                                            mThreadHandler.post(continueLogin);
                                            return null;
                                        }
                                    });
                                    alert.show(getFragmentManager(), "dialog");
                                }
                            });
                        } else {
                            // With no error code, the rest runs directly here on the worker
                            // thread.
                            continueLogin.run();
                        }
                    } else {
                        // Worked count: retryLogin values 0 through 4 each repost this Runnable
                        // and add 1, allowing up to five further attempts. The next failure resets
                        // the counter to 0 and shows the connection-failure dialog. When
                        // networkIsConnect returns false, nothing further happens here.
                        if (InternetState.networkIsConnect(loginActivity, true)) {
                            if (retryLogin < 5) {
                                mThreadHandler.post(checkLoginRunnable);
                                retryLogin++;
                            } else {
                                retryLogin = 0;
                                if (daloading != null) daloading.dismiss();
                                if (daconnectionfail != null) daconnectionfail.dismiss();
                                daconnectionfail = new Dialog(loginActivity);
                                daconnectionfail.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                daconnectionfail.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                daconnectionfail.setContentView(R.layout.connection_fail);
                                daconnectionfail.setCancelable(false);
                                Button confirm = (Button) daconnectionfail.findViewById(R.id.confirm_connection_fail);
                                confirm.setOnClickListener(new LoginActivity.loginconnectionConfirmClick());
                                daconnectionfail.show();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setConnectionfailDialog(this);
                }
            }
        }
    };
    /**
     * Forgot-password entry point. "validstaff" asks for the preset password, "validemail" tells
     * the user a code was emailed and then opens the code form, a failed request leaves only the
     * connection-failure dialog, and any other reply shows "no account" and reopens the form.
     */
    private Runnable fw_checkusernamevalid = new Runnable() {
        // Callers set ForgetPassword.username before posting this. The forget-password link copies
        // it from the login field, and each form's submit button copies it from the form's own
        // field.
        public void run() {
            String result = "";
            JSONObject jsonObject1 = new JSONObject();
            try {
                String postForgetUserURL = URLs.postForgetpwUserURL(ForgetPassword.username);
                jsonObject1 = getJSON.postJSONObject(getJSON.httpClient, postForgetUserURL, Member.param);
            } catch (MalformedURLException e2) {
                e2.printStackTrace();
                setConnectionfailDialog(fw_checkusernamevalid);
            } catch (ClientProtocolException e2) {
                e2.printStackTrace();
                setConnectionfailDialog(fw_checkusernamevalid);
            } catch (IOException e2) {
                e2.printStackTrace();
                setConnectionfailDialog(fw_checkusernamevalid);
            } catch (JSONException e2) {
                e2.printStackTrace();
                setConnectionfailDialog(fw_checkusernamevalid);
            }
            // If the request above threw, jsonObject1 is the empty object made at the start, so
            // this also throws, a second failure dialog replaces the first and nothing else runs.
            try {
                result = jsonObject1.getString("result");
            } catch (JSONException e1) {
                e1.printStackTrace();
                setConnectionfailDialog(fw_checkusernamevalid);
                return;
            }
            // Each branch builds its dialog from scratch. The forgot-password form set up in the
            // validemail branch, in the fallback branch and by forgetInt has the same wiring, so a
            // change to one copy has to be made in all three.
            if (result.equals("validstaff")) {
                if (daloading != null) daloading.dismiss();
                if (daenterdefaultpassword != null) daenterdefaultpassword.dismiss();
                daenterdefaultpassword = new Dialog(loginActivity);
                daenterdefaultpassword.requestWindowFeature(Window.FEATURE_NO_TITLE);
                daenterdefaultpassword.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                daenterdefaultpassword.setContentView(R.layout.fgpw_initial_dialog);
                daenterdefaultpassword.setCancelable(false);
                final EditText defaultPassword = (EditText) daenterdefaultpassword.findViewById(R.id.edInt);
                final Button confirm = (Button) daenterdefaultpassword.findViewById(R.id.submitInitial);
                final Button forgetInt = (Button) daenterdefaultpassword.findViewById(R.id.forgetInt);

                final FrameLayout exitFL = (FrameLayout) daenterdefaultpassword.findViewById(R.id.exitFL);
                // Both buttons and the close area are disabled while the check runs. They are
                // re-enabled on an empty entry or a refused password, so the user cannot submit
                // twice while a request is pending.
                confirm.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        confirm.setEnabled(false);
                        forgetInt.setEnabled(false);
                        exitFL.setEnabled(false);
                        String password = defaultPassword.getText().toString();
                        JSONObject json = new JSONObject();
                        String fgpwpw = "";
                        // An empty preset password is refused locally with a toast, without any
                        // request.
                        if (password.equals("")) {
                            confirm.setEnabled(true);
                            forgetInt.setEnabled(true);
                            exitFL.setEnabled(true);
                            Toast.makeText(loginActivity, R.string.please_enter_your_preset_password, Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                // Sends the username together with the entered preset password.
                                // Only a success result moves on to the confirmation dialog.
                                String postEnterInitialPIDURL = URLs.postEnterInitialpwURL(ForgetPassword.username, password);
                                json = getJSON.postJSONObject(getJSON.httpClient, postEnterInitialPIDURL, Member.param);
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                                setConnectionfailDialog(fw_checkusernamevalid);
                            } catch (ClientProtocolException e) {
                                e.printStackTrace();
                                setConnectionfailDialog(fw_checkusernamevalid);
                            } catch (IOException e) {
                                e.printStackTrace();
                                setConnectionfailDialog(fw_checkusernamevalid);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                setConnectionfailDialog(fw_checkusernamevalid);
                            }
                            try {
                                // fgpwpw keeps its empty start value when the reply has no result,
                                // and that leads to the wrong-password branch below.
                                fgpwpw = json.getString("result");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                setConnectionfailDialog(fw_checkusernamevalid);
                            }
                            if (fgpwpw.equals("success")) {
                                // On success the entry dialog closes and a confirmation dialog
                                // opens. Its button only closes it, so the user goes back to the
                                // login form.
                                daenterdefaultpassword.dismiss();
                                if (dapasswordreset != null) dapasswordreset.dismiss();
                                dapasswordreset = new Dialog(loginActivity);
                                dapasswordreset.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dapasswordreset.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dapasswordreset.setContentView(R.layout.fgpw_pwreset_dialog);
                                dapasswordreset.setCancelable(false);
                                Button confirmresetbtn = (Button) dapasswordreset.findViewById(R.id.confirmresetbtn);
                                confirmresetbtn.setOnClickListener(new OnClickListener() {
                                    public void onClick(View v) {
                                        dapasswordreset.dismiss();
                                    }
                                });
                                dapasswordreset.show();
                            } else {
                                confirm.setEnabled(true);
                                forgetInt.setEnabled(true);
                                exitFL.setEnabled(true);
                                Toast.makeText(loginActivity, getResources().getString(R.string.wrong_preset_password), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                forgetInt.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Leaves the preset-password dialog for the regular forgot-password form,
                        // keeping the username already typed.
                        daenterdefaultpassword.dismiss();
                        {
                            if (daforgetpassword != null) daforgetpassword.dismiss();
                            daforgetpassword = new Dialog(loginActivity);
                            daforgetpassword.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            daforgetpassword.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            daforgetpassword.setContentView(R.layout.forget_password);
                            daforgetpassword.setCancelable(false);

                            final RelativeLayout fgpwLayout = (RelativeLayout) daforgetpassword.findViewById(R.id.fgpwRL);
                            final ImageView applicationButton = (ImageView) daforgetpassword.findViewById(R.id.applicationbutton);
                            final EditText usernameInput = (EditText) daforgetpassword.findViewById(R.id.Loginnameforgot);
                            final LinearLayout hideConfirmCodeLayout = (LinearLayout) daforgetpassword.findViewById(R.id.hiddencode);
                            final EditText confirmCodeInput = (EditText) daforgetpassword.findViewById(R.id.confirmCode);
                            final Button submitButton = (Button) daforgetpassword.findViewById(R.id.submit);
                            final TextView nophoneTV = (TextView) daforgetpassword.findViewById(R.id.apply);
                            final TextView havephoneTV = (TextView) daforgetpassword.findViewById(R.id.havecode);

                            // The form opens with the last username sent, so the user can correct
                            // it rather than retype it.
                            usernameInput.setText(ForgetPassword.username);
                            final FrameLayout exitFL = (FrameLayout) daforgetpassword.findViewById(R.id.exitFL);
                            // isemail picks the starting mode. 0 hides the code row and highlights
                            // the first label; 1 shows the code row and highlights the second
                            // label.
                            if (isemail == 0) {
                                applicationButton.setImageResource(R.drawable.forgotpwdbtn);
                                hideConfirmCodeLayout.setVisibility(View.INVISIBLE);
                                nophoneTV.setTextColor(Color.parseColor("#FFFFFF"));
                                havephoneTV.setTextColor(Color.parseColor("#8A8A8A"));
                            } else {
                                applicationButton.setImageResource(R.drawable.forgotpwdbtnb);
                                hideConfirmCodeLayout.setVisibility(View.VISIBLE);
                                nophoneTV.setTextColor(Color.parseColor("#8A8A8A"));
                                havephoneTV.setTextColor(Color.parseColor("#FFFFFF"));
                            }

                            // Tapping the layout flips isemail and the visible state together, so
                            // the flag matches what the user sees when submit is pressed.
                            fgpwLayout.setOnClickListener(new OnClickListener() {

                                public void onClick(View v) {
                                    if (isemail == 0) {
                                        isemail = 1;
                                        applicationButton.setImageResource(R.drawable.forgotpwdbtnb);
                                        hideConfirmCodeLayout.setVisibility(View.VISIBLE);
                                        nophoneTV.setTextColor(Color.parseColor("#8A8A8A"));
                                        havephoneTV.setTextColor(Color.parseColor("#FFFFFF"));
                                    } else {
                                        isemail = 0;
                                        applicationButton.setImageResource(R.drawable.forgotpwdbtn);
                                        hideConfirmCodeLayout.setVisibility(View.INVISIBLE);
                                        nophoneTV.setTextColor(Color.parseColor("#FFFFFF"));
                                        havephoneTV.setTextColor(Color.parseColor("#8A8A8A"));
                                    }
                                }

                            });

                            // In username mode the username is checked again from the start by
                            // fw_checkusernamevalid. In code mode, a non-empty code shows the
                            // spinner and posts checkConfirmCode; an empty code only shows a toast
                            // and the form stays open.
                            submitButton.setOnClickListener(new OnClickListener() {

                                public void onClick(View v) {
                                    if (isemail == 0) {
                                        daforgetpassword.dismiss();
                                        ForgetPassword.username = usernameInput.getText().toString();
                                        mThreadHandler.post(fw_checkusernamevalid);
                                    } else {
                                        ForgetPassword.username = usernameInput.getText().toString();
                                        ForgetPassword.confirmCode = confirmCodeInput.getText().toString();

                                        if (!ForgetPassword.confirmCode.equals("") && ForgetPassword.confirmCode != null) {
                                            daforgetpassword.dismiss();
                                            if (daloading != null) daloading.dismiss();
                                            daloading = new Dialog(loginActivity);
                                            daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                            daloading.setContentView(R.layout.loading);
                                            daloading.setCancelable(false);
                                            daloading.show();
                                            mThreadHandler.post(checkConfirmCode);
                                        } else {
                                            Toast.makeText(loginActivity, getResources().getString(R.string.confirmcode_is_not_correct), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }

                            });

                            // Closes only this form. The spinner was dismissed before the form
                            // opened, so the login screen is usable again.
                            exitFL.setOnClickListener(new OnClickListener() {

                                public void onClick(View v) {
                                    daforgetpassword.dismiss();
                                }

                            });
                            daforgetpassword.show();
                        }
                    }
                });
                exitFL.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        daenterdefaultpassword.dismiss();
                    }
                });
                daenterdefaultpassword.show();
            } else if (result.equals("validemail")) {
                {
                    isemail = 1;
                    if (daloading != null) daloading.dismiss();
                    if (daemailsend != null) daemailsend.dismiss();
                    daemailsend = new Dialog(loginActivity);
                    daemailsend.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    daemailsend.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    daemailsend.setContentView(R.layout.fgpw_emailsent_dialog);
                    daemailsend.setCancelable(false);

                    Button emailSentConfirm = (Button) daemailsend.findViewById(R.id.emailSentConfirm);
                    emailSentConfirm.setOnClickListener(new OnClickListener() {

                        // The notice closes before the form opens, so only one of the two is on
                        // screen.
                        public void onClick(View v) {
                            daemailsend.dismiss();

                            if (daforgetpassword != null) daforgetpassword.dismiss();
                            daforgetpassword = new Dialog(loginActivity);
                            daforgetpassword.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            daforgetpassword.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            daforgetpassword.setContentView(R.layout.forget_password);
                            daforgetpassword.setCancelable(false);

                            final RelativeLayout fgpwLayout = (RelativeLayout) daforgetpassword.findViewById(R.id.fgpwRL);
                            final ImageView applicationButton = (ImageView) daforgetpassword.findViewById(R.id.applicationbutton);
                            final EditText usernameInput = (EditText) daforgetpassword.findViewById(R.id.Loginnameforgot);
                            final LinearLayout hideConfirmCodeLayout = (LinearLayout) daforgetpassword.findViewById(R.id.hiddencode);
                            final EditText confirmCodeInput = (EditText) daforgetpassword.findViewById(R.id.confirmCode);
                            final Button submitButton = (Button) daforgetpassword.findViewById(R.id.submit);
                            final TextView nophoneTV = (TextView) daforgetpassword.findViewById(R.id.apply);
                            final TextView havephoneTV = (TextView) daforgetpassword.findViewById(R.id.havecode);

                            usernameInput.setText(ForgetPassword.username);
                            final FrameLayout exitFL = (FrameLayout) daforgetpassword.findViewById(R.id.exitFL);
                            if (isemail == 0) {
                                applicationButton.setImageResource(R.drawable.forgotpwdbtn);
                                hideConfirmCodeLayout.setVisibility(View.INVISIBLE);
                                nophoneTV.setTextColor(Color.parseColor("#FFFFFF"));
                                havephoneTV.setTextColor(Color.parseColor("#8A8A8A"));
                            } else {
                                applicationButton.setImageResource(R.drawable.forgotpwdbtnb);
                                hideConfirmCodeLayout.setVisibility(View.VISIBLE);
                                nophoneTV.setTextColor(Color.parseColor("#8A8A8A"));
                                havephoneTV.setTextColor(Color.parseColor("#FFFFFF"));
                            }

                            fgpwLayout.setOnClickListener(new OnClickListener() {

                                public void onClick(View v) {
                                    if (isemail == 0) {
                                        isemail = 1;
                                        applicationButton.setImageResource(R.drawable.forgotpwdbtnb);
                                        hideConfirmCodeLayout.setVisibility(View.VISIBLE);
                                        nophoneTV.setTextColor(Color.parseColor("#8A8A8A"));
                                        havephoneTV.setTextColor(Color.parseColor("#FFFFFF"));
                                    } else {
                                        isemail = 0;
                                        applicationButton.setImageResource(R.drawable.forgotpwdbtn);
                                        hideConfirmCodeLayout.setVisibility(View.INVISIBLE);
                                        nophoneTV.setTextColor(Color.parseColor("#FFFFFF"));
                                        havephoneTV.setTextColor(Color.parseColor("#8A8A8A"));
                                    }
                                }

                            });

                            submitButton.setOnClickListener(new OnClickListener() {

                                public void onClick(View v) {
                                    if (isemail == 0) {
                                        daforgetpassword.dismiss();
                                        ForgetPassword.username = usernameInput.getText().toString();
                                        mThreadHandler.post(fw_checkusernamevalid);
                                    } else {
                                        ForgetPassword.username = usernameInput.getText().toString();
                                        ForgetPassword.confirmCode = confirmCodeInput.getText().toString();

                                        if (!ForgetPassword.confirmCode.equals("") && ForgetPassword.confirmCode != null) {
                                            daforgetpassword.dismiss();
                                            if (daloading != null) daloading.dismiss();
                                            daloading = new Dialog(loginActivity);
                                            daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                            daloading.setContentView(R.layout.loading);
                                            daloading.setCancelable(false);
                                            daloading.show();
                                            mThreadHandler.post(checkConfirmCode);
                                        } else {
                                            Toast.makeText(loginActivity, getResources().getString(R.string.confirmcode_is_not_correct), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }

                            });

                            exitFL.setOnClickListener(new OnClickListener() {

                                public void onClick(View v) {
                                    daforgetpassword.dismiss();
                                }

                            });
                            daforgetpassword.show();
                        }

                    });
                    daemailsend.show();
                }

            } else {
                Toast.makeText(loginActivity, getResources().getString(R.string.no_account), Toast.LENGTH_SHORT).show();
                if (daloading != null) daloading.dismiss();

                if (daforgetpassword != null) daforgetpassword.dismiss();
                daforgetpassword = new Dialog(loginActivity);
                daforgetpassword.requestWindowFeature(Window.FEATURE_NO_TITLE);
                daforgetpassword.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                daforgetpassword.setContentView(R.layout.forget_password);
                daforgetpassword.setCancelable(false);

                final RelativeLayout fgpwLayout = (RelativeLayout) daforgetpassword.findViewById(R.id.fgpwRL);
                final ImageView applicationButton = (ImageView) daforgetpassword.findViewById(R.id.applicationbutton);
                final EditText usernameInput = (EditText) daforgetpassword.findViewById(R.id.Loginnameforgot);
                final LinearLayout hideConfirmCodeLayout = (LinearLayout) daforgetpassword.findViewById(R.id.hiddencode);
                final EditText confirmCodeInput = (EditText) daforgetpassword.findViewById(R.id.confirmCode);
                final Button submitButton = (Button) daforgetpassword.findViewById(R.id.submit);
                final TextView nophoneTV = (TextView) daforgetpassword.findViewById(R.id.apply);
                final TextView havephoneTV = (TextView) daforgetpassword.findViewById(R.id.havecode);

                usernameInput.setText(ForgetPassword.username);
                final FrameLayout exitFL = (FrameLayout) daforgetpassword.findViewById(R.id.exitFL);
                if (isemail == 0) {
                    applicationButton.setImageResource(R.drawable.forgotpwdbtn);
                    hideConfirmCodeLayout.setVisibility(View.INVISIBLE);
                    nophoneTV.setTextColor(Color.parseColor("#FFFFFF"));
                    havephoneTV.setTextColor(Color.parseColor("#8A8A8A"));
                } else {
                    applicationButton.setImageResource(R.drawable.forgotpwdbtnb);
                    hideConfirmCodeLayout.setVisibility(View.VISIBLE);
                    nophoneTV.setTextColor(Color.parseColor("#8A8A8A"));
                    havephoneTV.setTextColor(Color.parseColor("#FFFFFF"));
                }

                fgpwLayout.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        if (isemail == 0) {
                            isemail = 1;
                            applicationButton.setImageResource(R.drawable.forgotpwdbtnb);
                            hideConfirmCodeLayout.setVisibility(View.VISIBLE);
                            nophoneTV.setTextColor(Color.parseColor("#8A8A8A"));
                            havephoneTV.setTextColor(Color.parseColor("#FFFFFF"));
                        } else {
                            isemail = 0;
                            applicationButton.setImageResource(R.drawable.forgotpwdbtn);
                            hideConfirmCodeLayout.setVisibility(View.INVISIBLE);
                            nophoneTV.setTextColor(Color.parseColor("#FFFFFF"));
                            havephoneTV.setTextColor(Color.parseColor("#8A8A8A"));
                        }
                    }

                });

                submitButton.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        if (isemail == 0) {
                            daforgetpassword.dismiss();
                            ForgetPassword.username = usernameInput.getText().toString();
                            mThreadHandler.post(fw_checkusernamevalid);
                        } else {
                            ForgetPassword.username = usernameInput.getText().toString();
                            ForgetPassword.confirmCode = confirmCodeInput.getText().toString();

                            if (!ForgetPassword.confirmCode.equals("") && ForgetPassword.confirmCode != null) {
                                daforgetpassword.dismiss();
                                if (daloading != null) daloading.dismiss();
                                daloading = new Dialog(loginActivity);
                                daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                daloading.setContentView(R.layout.loading);
                                daloading.setCancelable(false);
                                daloading.show();
                                mThreadHandler.post(checkConfirmCode);
                            } else {
                                Toast.makeText(loginActivity, getResources().getString(R.string.confirmcode_is_not_correct), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                });

                exitFL.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        daforgetpassword.dismiss();
                    }

                });
                daforgetpassword.show();
            }
        }
    };
    /**
     * Checks the emailed code for ForgetPassword.username. A success reply copies the returned
     * user fields into Member and opens the new-password dialog. The password change is then sent
     * with postUpdateProfileURL, and a successful change logs in again through checkLoginRunnable.
     */
    private Runnable checkConfirmCode = new Runnable() {
        public void run() {
            String result = "";
            String postEmailConfirm = URLs.postEmailConfirmURL(ForgetPassword.username, ForgetPassword.confirmCode);

            try {
                jsonObject1 = getJSON.postJSONObject(postEmailConfirm, Member.param);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                setConnectionfailDialog(checkConfirmCode);
            } catch (IOException e) {
                setConnectionfailDialog(checkConfirmCode);
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
                setConnectionfailDialog(checkConfirmCode);
            }
            try {
                result = jsonObject1.getString("result");
            } catch (JSONException e1) {
                e1.printStackTrace();
                setConnectionfailDialog(checkConfirmCode);
            }
            if (result.equals("success")) {
                // The user fields are read in one try. A missing field stops the copy at that
                // point and leaves the later fields with their old values, but the new-password
                // dialog still opens.
                try {
                    JSONObject json_user = jsonObject1.getJSONObject("user");
                    Member.lastLogin = json_user.getString("lastLogin");
                    Member.token = json_user.getString("token");
                    Member.employeeId = json_user.getString("employeeId");
                    Member.memberId = json_user.getString("memberId");
                    Member.level = json_user.getString("level");
                    Member.name = json_user.getString("name");

                    // optInt falls back to 0 when the flag is absent.
                    Member.mangoAppsLinked = json_user.optInt("mangoAppsLinked", 0);

                    Member.email = json_user.getString("email");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (daloading != null) daloading.dismiss();
                daresetpassword = new Dialog(loginActivity);
                daresetpassword.requestWindowFeature(Window.FEATURE_NO_TITLE);
                daresetpassword.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                daresetpassword.setContentView(R.layout.fgpw_pwreset2_dialog);
                // This dialog is cancelable, unlike most dialogs here, so Back closes it without
                // changing the password.
                daresetpassword.setCancelable(true);

                final EditText newpw1 = (EditText) daresetpassword.findViewById(R.id.newpassword1);
                final EditText newpw2 = (EditText) daresetpassword.findViewById(R.id.newpassword2);
                final TextView correctcodetext = (TextView) daresetpassword.findViewById(R.id.correctCodeText);
                final TextView reset = (TextView) daresetpassword.findViewById(R.id.resetText);
                final Button confirmresetbtn = (Button) daresetpassword.findViewById(R.id.confirmresetbtn);
                Button cancelbtn = (Button) daresetpassword.findViewById(R.id.cancelbtn);

                confirmresetbtn.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        String pw1 = newpw1.getText().toString();
                        final String pw2 = newpw2.getText().toString();
                        String result2 = "";
                        // The two entries must match exactly. On a mismatch the dialog text
                        // changes to a re-entry prompt and both fields are cleared, without any
                        // request.
                        if (pw1.equals(pw2)) {
                            // The code check's reply is dropped, so a failed change reads no
                            // "success" from it.
                            jsonObject1 = new JSONObject();
                            try {
                                // Only the password argument is passed. The two null arguments are
                                // the other profile values this URL builder accepts.
                                String postUpdateProfileURL = URLs.postUpdateProfileURL(pw2, null, null);
                                jsonObject1 = getJSON.postJSONObject(getJSON.httpClient, postUpdateProfileURL, Member.param);
                            } catch (MalformedURLException e) {
                                setConnectionfailDialog(checkConfirmCode);
                                e.printStackTrace();
                            } catch (ClientProtocolException e) {
                                e.printStackTrace();
                                setConnectionfailDialog(checkConfirmCode);
                            } catch (IOException e) {
                                e.printStackTrace();
                                setConnectionfailDialog(checkConfirmCode);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                setConnectionfailDialog(checkConfirmCode);
                            }
                            try {
                                result2 = jsonObject1.getString("result");
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                                setConnectionfailDialog(checkConfirmCode);
                            }
                            // On success the new-password dialog closes and a notice opens. The
                            // notice's texts are swapped to say the password changed and to ask
                            // the user to continue.
                            if (result2.equals("success")) {
                                daresetpassword.dismiss();
                                if (dapasswordreset != null) dapasswordreset.dismiss();
                                dapasswordreset = new Dialog(loginActivity);
                                dapasswordreset.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dapasswordreset.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dapasswordreset.setContentView(R.layout.fgpw_pwreset_dialog);
                                dapasswordreset.setCancelable(true);


                                TextView success = (TextView) dapasswordreset.findViewById(R.id.passwordset);
                                TextView changed = (TextView) dapasswordreset.findViewById(R.id.passwordset2);

                                success.setText(getResources().getString(R.string.password_changed));
                                changed.setText(getResources().getString(R.string.please_press_enter_and_relogin));


                                Button confirmresetbtn = (Button) dapasswordreset.findViewById(R.id.confirmresetbtn);
                                // The user is logged in straight away. ForgetPassword.username and
                                // the new password become the tmp credentials, and
                                // checkLoginRunnable is posted, running the full login and
                                // authorization.
                                confirmresetbtn.setOnClickListener(new OnClickListener() {
                                    public void onClick(View v) {
                                        dapasswordreset.dismiss();
                                        tmp_username = ForgetPassword.username;
                                        tmp_password = pw2;
                                        mThreadHandler.post(checkLoginRunnable);
                                    }
                                });
                                dapasswordreset.show();
                            } else {
                                // connect is 1 when a network is reported and 2 when not. When
                                // connected, the server refused the change, so a toast shows and
                                // the dialog stays for another try. When offline, the dialog
                                // simply closes.
                                int connect = InternetState.networkIsConnect(loginActivity, false) ? 1 : 2;
                                if (connect == 1) {
                                    Toast.makeText(loginActivity, getResources().getString(R.string.change_password_unsuccess), Toast.LENGTH_SHORT).show();
                                } else {
                                    daresetpassword.dismiss();
                                }
                            }
                        } else {
                            correctcodetext.setText(getResources().getString(R.string.password_not_match));
                            reset.setText(getResources().getString(R.string.please_re_enter));
                            newpw1.setText("");
                            newpw2.setText("");
                        }
                    }
                });
                cancelbtn.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        daresetpassword.dismiss();
                    }

                });
                daresetpassword.show();


            } else {
                // A wrong code shows a toast and removes the spinner. The form is not reopened, so
                // the user starts again from the login screen.
                Toast.makeText(loginActivity, getResources().getString(R.string.confirmcode_is_not_correct), Toast.LENGTH_SHORT).show();
                daloading.dismiss();
            }
        }
    };
    /**
     * Sends the fb profile values held on Member. On success it stores the returned bi and bt as
     * memberId and token. The four known status values all read the same two keys, and any other
     * status keeps the existing memberId and token. In every success case the name, the ids and
     * loginType facebook are saved and checkAuthorizeRunnable is queued.
     */
    private Runnable postFacebookInfo = new Runnable() {
        public void run() {
            String url = URLs.postGetFbBiBtURL(Member.fbAccessToken, Member.fbId, Member.fbemail, Member.fbimageURL, Member.fbname, Member.fbfdListJson);
            JSONObject jsonFbBiBt = new JSONObject();

            String result = null;
            String status = null;

            try {
                jsonFbBiBt = getJSON.postJSONObject(getJSON.httpClient, url, Member.param);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonFbBiBt != null) {
                try {
                    result = jsonFbBiBt.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (result != null && result.equals("success")) {
                    try {
                        status = jsonFbBiBt.getString("status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (status != null && status.equals("new_user_created")) {
                        try {
                            Member.memberId = jsonFbBiBt.getString("bi");
                            Member.token = jsonFbBiBt.getString("bt");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (status != null && status.equals("exist_email")) {
                        try {
                            Member.memberId = jsonFbBiBt.getString("bi");
                            Member.token = jsonFbBiBt.getString("bt");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (status != null && status.equals("blank_email")) {
                        try {
                            Member.memberId = jsonFbBiBt.getString("bi");
                            Member.token = jsonFbBiBt.getString("bt");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (status != null && status.equals("fbId_exist")) {
                        try {
                            Member.memberId = jsonFbBiBt.getString("bi");
                            Member.token = jsonFbBiBt.getString("bt");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The display name comes from the fb profile, not from the reply.
                    Member.name = Member.fbname;
                    SharedPreferences.Editor editor = getSharedPreferences("ValriLio", Context.MODE_PRIVATE).edit();
                    editor.putString("token", Member.token);
                    editor.putString("memberId", Member.memberId);
                    editor.putString("loginType", "facebook");
                    editor.putString("name", Member.name);
                    editor.commit();
                    // Authorization then proceeds exactly as for a saved session, including the
                    // profile and folder and course loading.
                    mThreadHandler.post(checkAuthorizeRunnable);

                } else {
                    // A reply that is not success, or that has no result, only removes the
                    // spinner.
                    if (daloading != null) daloading.dismiss();
                }

            }
        }

    };
    final String EMPTY = "";
    /**
     * Created as a field initializer while the activity is constructed on the main thread, so it
     * uses the main looper. folderRunnable sends GOTOLOADING from the worker thread, and the
     * screen switch then happens on the UI thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == GOTOLOADING) {
                if (daloading != null) daloading.dismiss();
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), IndexActivity.class);
                startActivity(intent);
                Folder.isIndex = true;
                // finishAffinity closes this activity and any below it in the same task, so Back
                // from IndexActivity does not return here. onDestroy then stops the worker thread.
                finishAffinity();
                finish();
            }
        }

    };
    private JSONObject jsonResult = new JSONObject();
    private AlertDialog alert = null;
    private TextView infoTextView;
    /**
     * Start-up decision, posted by onCreate and by the mode buttons while needupdate is true. It
     * asks the server whether this versionName must update and, if so, shows a non-cancelable
     * prompt. Otherwise a saved registration ticket goes to checkTicketValid and a saved session
     * goes to checkAuthorizeRunnable. With neither, the spinner is removed so the choice screen
     * can be used.
     */
    private Runnable checkVersion = new Runnable() {
        public void run() {
            boolean _needupdate = false;

            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                JSONObject jsonResult = getJSON.getJSONObject(getJSON.httpClient, URLs.checkForceUpdateURL(packageInfo.versionName));
                if (jsonResult != null) {
                    // A request that fails or throws leaves _needupdate false, so start-up
                    // continues as if no update were needed. The static needupdate then keeps its
                    // earlier value.
                    _needupdate = jsonResult.optBoolean("forceUpdate");
                    needupdate = jsonResult.optBoolean("forceUpdate");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (_needupdate) {
                if (daloading != null) daloading.dismiss();
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(loginActivity);
                alt_bld.setTitle(R.string.m_new_version_found);
                alt_bld.setMessage(loginActivity.getText(R.string.m_please_download_new_app));
                alt_bld.setCancelable(false);
                // The prompt's only button leads to downloadAndInstall, and setCancelable(false)
                // keeps the prompt up until that button is pressed.
                alt_bld.setPositiveButton(R.string.update_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Action for 'Yes' Button
                        dialog.dismiss();
                        downloadAndInstall();
                    }
                });
                if (!loginActivity.isFinishing()) {
                    alert = alt_bld.create();
                }
                alert.show();
            } else {
                // restorePublicRegData reports whether an unfinished registration left a ticket.
                // This check comes before the saved-session check, so a pending sign-up is handled
                // first.
                boolean ticket_exist = PublicReg.restorePublicRegData(loginActivity);
                if (ticket_exist) {
                    Log.i("state", "have ticket");
                    mThreadHandler.post(checkTicketValid);
                } else {
                    Log.i("state", "no ticket");
                    Log.i("state", "username login");
                    // onCreate loads token and memberId with a default of "0" when nothing is
                    // saved, so null, empty and "0" all mean no saved session. Example: on a fresh
                    // install both are "0", so only the spinner is removed and the choice screen
                    // is left for the user.
                    if (Member.memberId == null || Member.memberId.equals("") || Member.memberId.equals("0") || Member.token == null || Member.token.equals("") || Member.token.equals("0")) {
                        if (daloading != null) daloading.dismiss();
                    } else {
                        mThreadHandler.post(checkAuthorizeRunnable);
                    }
                }
            }
        }
    };
    /**
     * Asks the server whether the email behind PublicReg.ticket has been verified. "true" saves
     * the returned token and memberId, clears the registration data, closes the code dialog and
     * authorizes. "false" opens the code dialog so the user can type the code.
     */
    private Runnable checkTicketValid = new Runnable() {
        public void run() {
            String url = URLs.postMobileRegCheckURL(PublicReg.ticket);
            Log.i("PublicReg.ticket", PublicReg.ticket);
            JSONObject jsonTicketCheck = new JSONObject();
            try {
                jsonTicketCheck = getJSON.postJSONObject(getJSON.httpClient, url, Member.param);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A failed request leaves the empty object, so getString throws and result stays
            // empty. An empty result matches neither branch below.
            String result = "";
            try {
                result = jsonTicketCheck.getString("verified");
                Log.i("result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (result.equals("true")) {
                // The current and previous pages are set before authorizing.
                PageControl.setCurrentPage(PageControl.PERSONAL_SETTING);
                PageControl.setPreviousPage(PageControl.INDEX);
                try {
                    // bt and bi are the token and member id. If either is missing, the catch
                    // leaves the earlier value, and the save and the authorization still happen.
                    Member.token = jsonTicketCheck.getString("bt");
                    Member.memberId = jsonTicketCheck.getString("bi");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SharedPreferences.Editor editor = getSharedPreferences("ValriLio", Context.MODE_PRIVATE).edit();
                editor.putString("token", Member.token);
                editor.putString("memberId", Member.memberId);
                editor.commit();

                // Clearing the saved registration data stops checkVersion from sending the same
                // ticket again at the next start.
                PublicReg.clearPublicRegData(loginActivity);
                //start index
                if (daenterpubvercode != null) daenterpubvercode.dismiss();
                mThreadHandler.post(checkAuthorizeRunnable);
            } else if (result.equals("false")) {
                startPubRegVerify();
            }
        }
    };
    /**
     * Starts a public registration with the email and password from the sign-up form. A success
     * reply that includes a ticket saves the email and ticket through PublicReg and opens the code
     * dialog. Otherwise the server's reason is shown as a toast and the spinner is removed.
     */
    private Runnable publicRegStart = new Runnable() {
        public void run() {
            String url = URLs.postMobileRegLoadURL(tmp_pub_email, tmp_pub_password);
            Log.i("tmp_pub_email", tmp_pub_email);
            JSONObject jsonTicketCheck = new JSONObject();
            try {
                jsonTicketCheck = getJSON.postJSONObject(getJSON.httpClient, url, Member.param);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String result = "";
            String ticket = "";
            try {
                result = jsonTicketCheck.getString("result");
                // Worked case: for a reply of {result: success} without a ticket, the second
                // getString throws and ticket stays empty. The first condition then fails and the
                // else-if runs because ticket is empty, showing the reason toast.
                ticket = "";
                Log.i("pub_reg_result", result);
                ticket = jsonTicketCheck.getString("ticket");
                Log.i("pub_reg_ticket", ticket);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (result.equals("success") && !ticket.equals("")) {
                // The email and ticket are saved before the dialog opens. If the user leaves now,
                // checkVersion finds the ticket at the next start and resumes through
                // checkTicketValid.
                PublicReg.storePublicRegData(tmp_pub_email, ticket, loginActivity);
                startPubRegVerify();
            } else if (result.equals("fail") || ticket.equals("")) {
                String error_msg = "";
                try {
                    error_msg = jsonTicketCheck.getString("reason");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // error_msg stays empty when the reply has no reason, and the toast is then blank.
                Toast.makeText(loginActivity, error_msg, Toast.LENGTH_SHORT).show();
                if (daloading != null) daloading.dismiss();
            }
        }
    };
    /**
     * Sends PublicReg.email together with the code typed in the dialog. On success it sets the
     * page pair, saves token, memberId and image URL, and queues checkAuthorizeRunnable. Any other
     * reply, including one from a failed request, reopens the code dialog for another attempt.
     */
    private Runnable checkVerifyCode = new Runnable() {
        public void run() {
            String url = URLs.postMobileregVerifyURL(PublicReg.email, tmp_pub_verfy_code);
            Log.i("Public email", PublicReg.email);
            JSONObject jsonCheckVerifyCode = new JSONObject();
            try {
                jsonCheckVerifyCode = getJSON.postJSONObject(getJSON.httpClient, url, Member.param);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String result = "";
            try {
                result = jsonCheckVerifyCode.getString("result");
                Log.i("result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (result.equals("success")) {
                PageControl.setCurrentPage(PageControl.PERSONAL_SETTING);
                PageControl.setPreviousPage(PageControl.INDEX);
                try {
                    // The image URL sits under member, while bt and bi sit at the top level. All
                    // three are read in one try, so a missing member object stops the read before
                    // token and memberId are set.
                    Member.imgUrl = jsonCheckVerifyCode.getJSONObject("member").getString("imgUrl");
                    Member.token = jsonCheckVerifyCode.getString("bt");
                    Member.memberId = jsonCheckVerifyCode.getString("bi");
                    Log.i("checkVerifyCode", "bi: " + Member.memberId + " imgUrl: " + Member.imgUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                SharedPreferences.Editor editor = getSharedPreferences("ValriLio", Context.MODE_PRIVATE).edit();
                editor.putString("token", Member.token);
                editor.putString("memberId", Member.memberId);
                editor.putString("memberImg", Member.imgUrl);
                editor.commit();

                mThreadHandler.post(checkAuthorizeRunnable);
            } else {
                startPubRegVerify();
            }
        }
    };

    /**
     * Returns true only for ConnectionResult.SUCCESS. For any other status the library's error
     * dialog is shown, with request code 2404, when the user can resolve the error, and false is
     * returned either way. Both callers then skip the Firebase token request.
     */
    public boolean isGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status, 2404).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Builds Course.fullCourseListArray and then decorates it from member, keyword and like data.
     * It downloads when the course stamps differ, when either is 0 or when no JSON is stored. When
     * nothing is downloaded, it restores the serialized course map, falling back to parsing the
     * stored JSON. It runs after folderRunnable on the same thread and sets
     * IndexActivity.isCourseDataReady last.
     */
    private Runnable courseRunnable = new Runnable() {
        public void run() {
            //get JSONCourse from sharepreference
            String jsonCourse = sp.getString("CourseJsonStorage", EMPTY);
            JSONObject jsonObject1 = new JSONObject();
            // Example: Last 1500 with Current 1600 downloads. Both at 1600 with stored JSON skips
            // the download and uses the cache. A Current still 0, because no reply has carried a
            // course stamp yet, also forces a download.
            if (jsonCourseCurrentUpdateDate != jsonCourseLastUpdateDate || jsonCourseLastUpdateDate == 0 || jsonCourseCurrentUpdateDate == 0 || jsonCourse == null || jsonCourse.equals("")) {
                Log.i("LoginActivity", "Course - need update jsonCourse Last vs Current: " + jsonCourseLastUpdateDate + " vs " + jsonCourseCurrentUpdateDate);
                String url = URLs.getCourseHashMap();
                try {
                    // doGet sends memberId and token, which must already hold the session set by
                    // the login path.
                    jsonObject1 = getJSON.doGet(url, Member.memberId, Member.token);
                    if (jsonObject1 != null && jsonObject1.length() > 0) {
                        sp = getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
                        spe = sp.edit();
                        // The Current stamp is saved with the JSON. At the next start it is read
                        // back as Last and matches as long as the server reports the same stamp.
                        spe.putLong("CourseLastUpdate", jsonCourseCurrentUpdateDate);
                        spe.putString("CourseJsonStorage", jsonObject1.toString());
                        spe.commit();
                        // The old Last stamp is passed so putJsontoCourseObject can mark courses
                        // and products changed since the previous download.
                        putJsontoCourseObject(jsonObject1, jsonCourseLastUpdateDate);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //Nothing downloaded: fall back to the locally stored data
            if (jsonObject1.length() == 0) {
                boolean needRecoverFromJson = true;

                //Restore course list object from local storage:
                SharedPreferences settings = getSharedPreferences("ValriLio_CourseList", Context.MODE_PRIVATE);
                // The serialized map is tried first. The stored JSON is parsed only when that
                // string is empty or cannot be read back.
                String sCourseList = settings.getString("fullCourseListArray", "");
                if (!sCourseList.equals("")) {
                    try {
                        Log.i("LoginActivity", "Restore courseListArray object STARTED");
                        // A failed restore returns null. The size call in the log below then
                        // throws into this catch, so needRecoverFromJson stays true and the JSON
                        // path runs.
                        Course.fullCourseListArray = (HashMap) restoreObjFromString(sCourseList);
                        Log.i("LoginActivity", "Restore courseListArray object DONE - Course.fullCourseListArray.size(): " + Course.fullCourseListArray.size());

                        needRecoverFromJson = false;

                    } catch (Exception e) {
                        Log.i("LoginActivity", "Restore courseListArray object FAILURE: " + e.getMessage());
                        e.printStackTrace();
                    }
                }

                if (needRecoverFromJson) {
                    try {
                        Log.i("LoginActivity", "Prepare json object STARTED");
                        // jsonCourse is the string read at the top of this run, which is the
                        // cached copy from an earlier download.
                        JSONObject json_object1 = new JSONObject(jsonCourse);
                        Log.i("LoginActivity", "Prepare json object DONE - Prepare CourseObject STARTED");
                        putJsontoCourseObject(json_object1, jsonCourseLastUpdateDate);
                        Log.i("LoginActivity", "Prepare CourseObject DONE");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.i("LoginActivity", "updateCourseIndexData STARTED");
            // Order matters here. updateCourseIndexData and getLikeJson write into the map built
            // above, and getKeywordJson reads Member.bookmarkedTags, which getUserJson filled
            // earlier in the authorization Runnable.
            updateCourseIndexData();

            Log.i("LoginActivity", "updateCourseIndexData DONE - getKeywordJson STARTED");
            getKeywordJson();

            Log.i("LoginActivity", "getKeywordJson DONE - getLikeJson STARTED");
            getLikeJson();

            Log.i("LoginActivity", "getLikeJson DONE");

            //Set flag that indicates IndexActivity that all course data are ready
            IndexActivity.isCourseDataReady = true;
            Log.i("LoginActivity", "isCourseDataReady=true");
        }
    };
    /**
     * Loads the organization folder tree with the same stamp rule as courseRunnable, using the
     * stored JSON when nothing is downloaded. It then builds Folder.IndexFolder from the root's
     * children and Member.userIndexFolders, applies any saved order, and sends GOTOLOADING. The
     * message is sent whether or not a root folder was found.
     */
    private Runnable folderRunnable = new Runnable() {
        public void run() {
            //get JSONFolder from sharepreference
            String jsonFolder = sp.getString("FolderJsonStorage", EMPTY);
            Log.i("Folder Json", jsonFolder);
            JSONObject jsonObject1 = new JSONObject();
            if (jsonFolderCurrentUpdateDate != jsonFolderLastUpdateDate || jsonFolderLastUpdateDate == 0 || jsonFolderCurrentUpdateDate == 0 || jsonFolder.equals("") || jsonFolder == null) {
                String url = URLs.getFolderHashMap();
                try {
                    jsonObject1 = getJSON.doGet(url, Member.memberId, Member.token);
                    if (jsonObject1 != null && jsonObject1.length() > 0) {
                        sp = getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
                        spe = sp.edit();
                        spe.putLong("FolderLastUpdate", jsonFolderCurrentUpdateDate);
                        spe.putString("FolderJsonStorage", jsonObject1.toString());
                        spe.commit();
                        // Folder.orgFolder is replaced only when parsing succeeds. An exception
                        // leaves the previous map in place.
                        putJsontoOrgFolderObject(jsonObject1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //Nothing downloaded: fall back to the locally stored data
            if (jsonObject1 == null || jsonObject1.length() == 0) {
                try {
                    JSONObject json_object1 = new JSONObject(jsonFolder);
                    putJsontoOrgFolderObject(json_object1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Key 0 is treated as the root. Its childFolders ids are looked up in the same map to
            // form the first part of the list, in the order the server gave.
            if (Folder.orgFolder != null && Folder.orgFolder.get(0) != null) {
                ArrayList<Folder> data = new ArrayList<Folder>();
                for (int i = 0; i < Folder.orgFolder.get(0).getChildFolders().size(); i++) {
                    data.add(Folder.orgFolder.get(Folder.orgFolder.get(0).getChildFolders().get(i)));
                }

                // User folders go after the org folders, except folderId 1, which goes to the
                // front. Example: root children 5 and 7 plus user folders 1 and 9 give [1, 5, 7,
                // 9]. The order among several user folders other than 1 follows the HashMap's
                // iteration order.
                for (Folder userIndexFolder : Member.userIndexFolders.values()) {
                    if (userIndexFolder.getFolderId() == 1) {
                        Log.i("Folder size in Auth", "" + userIndexFolder.getSize());
                        data.add(0, userIndexFolder);
                    } else {
                        Log.i("Folder size in Auth", userIndexFolder.getSize() + " & " + userIndexFolder.getName());
                        data.add(userIndexFolder);
                    }
                }
                Folder.IndexFolder = data;
                try {
                    // getFolderOrder reports whether a custom order is saved, and
                    // reOrderIndexArray then rearranges the list. An exception keeps the default
                    // order built above.
                    if (FolderOrder.getFolderOrder(loginActivity)) {
                        ArrayList<Folder> orderData = new ArrayList<Folder>();
                        Folder.IndexFolder = FolderOrder.reOrderIndexArray(0, Folder.IndexFolder);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // The screen switch is requested before courseRunnable runs.
                // IndexActivity.isCourseDataReady is what tells the next screen that course data
                // is complete.
                mHandler.sendEmptyMessage(GOTOLOADING);
            } else {
                mHandler.sendEmptyMessage(GOTOLOADING);
            }
        }
    };

    /**
     * Sets the display language, the shared HTTP client and the worker thread, restores the saved
     * session into Member, and wires the buttons. Unless the intent carries a login code, it shows
     * the spinner and posts checkVersion when networkIsConnect reports a connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Life Cycle", "On Create");
        // Reset here. courseRunnable sets it back to true once the course data is complete.
        IndexActivity.isCourseDataReady = false;

        Resources resources = getResources();
        sp = getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
        sp2 = getSharedPreferences("ValriLio_username", Context.MODE_PRIVATE);
        spe = sp.edit();
        spe2 = sp2.edit();
        String locale_string = sp.getString("current_locale", "");
        Log.i("locale_string from sp", locale_string);
        // With nothing saved, the device locale is mapped to one supported tag and saved.
        // Examples: en_GB becomes en_US, zh_HK and zh_TW become zh_TW, other zh values become
        // zh_CN, and an unlisted language such as ja_JP becomes en_US. en and zh are matched with
        // contains; the other languages are matched with startsWith.
        if (locale_string.equals("")) {
            String deviceDefaultLocale = this.getResources().getConfiguration().locale.toString();
            Log.i("system locale", deviceDefaultLocale);

            if (deviceDefaultLocale.contains("en")) spe.putString("current_locale", "en_US");
            else if (deviceDefaultLocale.contains("zh")) {
                if (deviceDefaultLocale.contains("HK") || deviceDefaultLocale.contains("TW")) {
                    spe.putString("current_locale", "zh_TW");
                } else {
                    spe.putString("current_locale", "zh_CN");
                }
            } else if (deviceDefaultLocale.startsWith("th")) {
                spe.putString("current_locale", "th_TH");
            } else if (deviceDefaultLocale.startsWith("ro")) {
                spe.putString("current_locale", "ro_RO");
            } else if (deviceDefaultLocale.startsWith("es")) {
                spe.putString("current_locale", "es_ES");
            } else if (deviceDefaultLocale.startsWith("pt")) {
                spe.putString("current_locale", "pt_PT");
            } else if (deviceDefaultLocale.startsWith("de")) {
                spe.putString("current_locale", "de_DE");
            } else if (deviceDefaultLocale.startsWith("fr")) {
                spe.putString("current_locale", "fr_FR");
            } else if (deviceDefaultLocale.startsWith("it")) {
                spe.putString("current_locale", "it_IT");
            } else if (deviceDefaultLocale.startsWith("cs")) {
                spe.putString("current_locale", "cs_CS");
            } else if (deviceDefaultLocale.startsWith("sk")) {
                spe.putString("current_locale", "sk_SK");
            } else if (deviceDefaultLocale.startsWith("hu")) {
                spe.putString("current_locale", "hu_HU");
            } else if (deviceDefaultLocale.startsWith("ru")) {
                spe.putString("current_locale", "ru_RU");
            } else if (deviceDefaultLocale.startsWith("lt")) {
                spe.putString("current_locale", "lt_LT");
            } else if (deviceDefaultLocale.startsWith("lv")) {
                spe.putString("current_locale", "lv_LV");
            } else if (deviceDefaultLocale.startsWith("vi")) {
                spe.putString("current_locale", "vi_VN");
            } else {
                spe.putString("current_locale", "en_US");
            }
            // locale_string takes the raw device value, not the mapped tag. This first pass
            // therefore sees, for example, zh_HK, which matches neither Chinese case and falls to
            // Locale.US. The second pass below reads the saved tag and sets the final language.
            locale_string = deviceDefaultLocale;
        }

        String locale = locale_string;
        Log.i("locale", locale);
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        // The zh_TW tag maps to TRADITIONAL_CHINESE and zh_CN to SIMPLIFIED_CHINESE. The other
        // tags build a Locale from their two-letter prefix, and anything unmatched gets Locale.US.
        if (locale.equals("zh_TW")) conf.locale = Locale.TRADITIONAL_CHINESE;
        else if (locale.equals("zh_CN")) conf.locale = Locale.SIMPLIFIED_CHINESE;
        else if (locale.startsWith("th")) {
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
        } else if (locale.startsWith("ru")) {
            conf.locale = new Locale("ru", "ru", "RU");
        } else if (locale.startsWith("lt")) {
            conf.locale = new Locale("lt", "lt", "LT");
        } else if (locale.startsWith("lv")) {
            conf.locale = new Locale("lv", "lv", "LV");
        } else if (locale.startsWith("vi")) {
            conf.locale = new Locale("vi", "vi", "VI");
        } else {
            conf.locale = Locale.US;
        }

        resources.updateConfiguration(conf, null);
        // The mapped tag is committed here, before the second pass reads it back.
        spe.commit();

        // The layout is inflated after the first configuration update, so its strings resolve with
        // the language set so far.
        setContentView(R.layout.activity_login);


        context = getApplicationContext();
        Caches.initializeMapList();

        //Apply the saved locale setting
        Resources res = getResources();

        // Second pass. It reads the saved tag, which on a first start is the one just mapped,
        // applies it together with the display metrics, and copies it into Member.locale.
        String locale_en_tw_zh = sp.getString("current_locale", "");
        Log.i("locale", locale_en_tw_zh);
        DisplayMetrics dm_en_tw = res.getDisplayMetrics();
        Configuration conf_en_tw = res.getConfiguration();
        if (locale_en_tw_zh.equals("zh_TW")) conf_en_tw.locale = Locale.TRADITIONAL_CHINESE;
        else if (locale_en_tw_zh.equals("zh_CN")) conf_en_tw.locale = Locale.SIMPLIFIED_CHINESE;
        else if (locale_en_tw_zh.startsWith("th")) {
            conf_en_tw.locale = new Locale("th", "th", "TH");
        } else if (locale_en_tw_zh.startsWith("ro")) {
            conf_en_tw.locale = new Locale("ro", "ro", "RO");
        } else if (locale_en_tw_zh.startsWith("es")) {
            conf_en_tw.locale = new Locale("es", "es", "ES");
        } else if (locale_en_tw_zh.startsWith("pt")) {
            conf_en_tw.locale = new Locale("pt", "pt", "PT");
        } else if (locale_en_tw_zh.startsWith("de")) {
            conf_en_tw.locale = new Locale("de", "de", "DE");
        } else if (locale_en_tw_zh.startsWith("fr")) {
            conf_en_tw.locale = new Locale("fr", "fr", "FR");
        } else if (locale_en_tw_zh.startsWith("it")) {
            conf_en_tw.locale = new Locale("it", "it", "IT");
        } else if (locale_en_tw_zh.startsWith("cs")) {
            conf_en_tw.locale = new Locale("cs", "cs", "CS");
        } else if (locale_en_tw_zh.startsWith("sk")) {
            conf_en_tw.locale = new Locale("sk", "sk", "SK");
        } else if (locale_en_tw_zh.startsWith("hu")) {
            conf_en_tw.locale = new Locale("hu", "hu", "HU");
        } else if (locale_en_tw_zh.startsWith("ru")) {
            conf_en_tw.locale = new Locale("ru", "ru", "RU");
        } else if (locale_en_tw_zh.startsWith("lt")) {
            conf_en_tw.locale = new Locale("lt", "lt", "LT");
        } else if (locale_en_tw_zh.startsWith("lv")) {
            conf_en_tw.locale = new Locale("lv", "lv", "LV");
        } else if (locale_en_tw_zh.startsWith("vi")) {
            conf_en_tw.locale = new Locale("vi", "vi", "VI");
        } else {
            conf_en_tw.locale = Locale.US;
        }


        res.updateConfiguration(conf_en_tw, dm_en_tw);
        Member.locale = locale_en_tw_zh;
        // The OS release string is kept for requests that report the device version.
        Profile.osVersion = "" + android.os.Build.VERSION.RELEASE;

        // The token arrives asynchronously. Until this listener runs, URLs built with
        // FCMService.getDeviceToken use whatever token FCMService already holds. onResume asks
        // again each time the activity returns.
        if (isGooglePlayServicesAvailable(this)) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {

                @Override
                public void onComplete(Task<InstanceIdResult> task) {

                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", task.getException());
                        return;
                    }

                    // Get new Instance ID token
                    if (task.getResult() != null) {
                        FCMService.setDeviceToken(task.getResult().getToken());
                    }
                }

            });
        }
        Log.d("LoginActivity", "StartOnCreate");

        HttpParams httpParameters = new BasicHttpParams();
        // A 3000 ms connect timeout and a 5000 ms read timeout apply to every request sent through
        // getJSON.httpClient, which all the login Runnables use.
        int timeoutConnection = 3000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        // Screens send on this client from several threads at once (Android's own client let a
        // new request take the connection); the served httpclient needs a pool for that.
        PoolingClientConnectionManager connections = new PoolingClientConnectionManager();
        // Up to 20 connections to one host can be held at once. Further requests wait for a free
        // connection.
        connections.setDefaultMaxPerRoute(20);
        getJSON.httpClient = new DefaultHttpClient(connections, httpParameters);
        Log.d("LoginActivity", "getPreferences");

        // token and memberId default to "0", which checkVersion reads as no saved session.
        // employeeId comes from the second preference file.
        Member.token = sp.getString("token", "0");
        Member.memberId = sp.getString("memberId", "0");
        Member.name = sp.getString("name", EMPTY);
        Member.lastLogin = sp.getString("lastLogin", EMPTY);
        Member.employeeId = sp2.getString("employeeId", EMPTY);
        Member.LoginType = sp.getString("loginType", "username");
        Member.imgUrl = sp.getString("memberImg", EMPTY);

        currentTime = TimeManager.getCurrentTime();

        // The looper must be started before getLooper is called, which is why start precedes
        // creating mThreadHandler.
        mThread = new HandlerThread("name");
        mThread.start(); // create a thread to run on

        mThreadHandler = new Handler(mThread.getLooper());

        Display ds = getWindowManager().getDefaultDisplay();
        Point real = new Point();
        ds.getSize(real);

        // Screen.width and Screen.height receive the default display size in pixels from getSize.
        Screen.width = real.x;
        Screen.height = real.y;

        login_username_input = (EditText) findViewById(R.id.login_username_input);
        login_password_input = (EditText) findViewById(R.id.login_password_input);

        public_reg_email_input = (EditText) findViewById(R.id.pub_reg_email);
        public_reg_password_input = (EditText) findViewById(R.id.pub_reg_password);

        // The last employeeId saved by a login is prefilled so the user only has to type the
        // password.
        if (Member.employeeId != null && !Member.employeeId.equals("")) {
            login_username_input.setText(Member.employeeId);
        }


        TextView confirm = (TextView) findViewById(R.id.login_login_button);
        TextView forget_password = (TextView) findViewById(R.id.login_forget_password);
        TextView tvDoLoginByMangoApp = (TextView) findViewById(R.id.tv_mango);
        TextView pubReg = (TextView) findViewById(R.id.pubRegister);
        infoTextView = (TextView) findViewById(R.id.tv_info);
        WebView wvinfor = (WebView) findViewById(R.id.wvinfo);
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);

        PackageInfo packageInfo;

        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            String versionName = packageInfo.versionName;
            String versionCustom = "ASW";
            // The label shows the prefix and versionName. versionCode is added only when
            // versionCustom is neither empty nor the prefix.
            if (versionCustom.equals("") || versionCustom.equals("ASW")) {
                tvVersion.setText("ASW" + " " + versionName);
            } else {
                tvVersion.setText("ASW" + " " + versionCode + " " + versionName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        tvDoLoginByMangoApp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, AuthActivity.class);
                // AuthActivity returns its result to onActivityResult under REQUEST_MANGO.
                startActivityForResult(intent, REQUEST_MANGO);
            }
        });

        forget_password.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The username typed in the login form is the one fw_checkusernamevalid checks
                // first.
                ForgetPassword.username = login_username_input.getText().toString();
                if (daloading != null) daloading.dismiss();
                daloading = new Dialog(loginActivity);
                daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                daloading.setContentView(R.layout.loading);
                daloading.setCancelable(false);
                daloading.show();
                mThreadHandler.post(fw_checkusernamevalid);

            }
        });
        confirm.setOnClickListener(new loginClick());
        pubReg.setOnClickListener(new publicRegClick());

        ImageView bg = (ImageView) findViewById(R.id.login_background);
        bg.setImageResource(Background.bgId_login);

        // The info page cannot be scrolled: returning true for ACTION_MOVE consumes drag events,
        // while other touch actions still reach the page.
        if (wvinfor != null) {
            wvinfor.loadUrl(Link.serviceInfoUrl);
            wvinfor.setBackgroundColor(Color.TRANSPARENT);
            wvinfor.setVerticalScrollBarEnabled(false);
            wvinfor.setHorizontalScrollBarEnabled(false);
            wvinfor.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                }
            });
        }


        // Two views have similar names. The local username_login is the choice button
        // (usernamelogin), while this.username_login is the form container (username_login) that
        // the handlers and onKeyDown show and hide.
        FrameLayout username_login = (FrameLayout) findViewById(R.id.usernamelogin);
        public_reg = (FrameLayout) findViewById(R.id.public_reg);
        login_choose = (FrameLayout) findViewById(R.id.login_choose);

        this.username_login = (FrameLayout) findViewById(R.id.username_login);

        signup = (FrameLayout) findViewById(R.id.signup);

        username_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When needupdate is true the form does not open, and checkVersion shows the
                // update prompt again.
                if (needupdate) mThreadHandler.post(checkVersion);

                else {
                    // isChooseLogin becomes 1, so Back returns to the choice screen instead of
                    // ending the process.
                    isChooseLogin = 1;
                    login_choose.setVisibility(View.GONE);
                    LoginActivity.this.username_login.setVisibility(View.VISIBLE);
                    public_reg.setVisibility(View.GONE);
                }

            }
        });

        signup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (needupdate) mThreadHandler.post(checkVersion);
                else {
                    isChooseLogin = 1;
                    public_reg.setVisibility(View.VISIBLE);
                    login_choose.setVisibility(View.GONE);
                    LoginActivity.this.username_login.setVisibility(View.GONE);
                }
            }
        });

        // A login code in the launch intent starts the code login and skips the version check.
        // When networkIsConnect returns false, nothing is posted and the choice screen stays.
        if (!handleMangoAppIntent(getIntent())) {
            if (InternetState.networkIsConnect(loginActivity, true)) {
                if (daloading != null) daloading.dismiss();
                daloading = new Dialog(loginActivity);
                daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                daloading.setContentView(R.layout.loading);
                daloading.setCancelable(false);
                daloading.show();

                mThreadHandler.post(checkVersion);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same handling as in onCreate for a code that arrives while the activity already exists.
        // The returned flag is not needed here.
        handleMangoAppIntent(intent);
    }

    /**
     * Returns true only when the intent's data URI has a code query parameter, after starting the
     * login with that code. An intent with no data, or without that parameter, returns false.
     */
    private boolean handleMangoAppIntent(Intent intent) {
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                String code = data.getQueryParameter("code");
                if (code != null) {
                    loginMangoApp(code);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing the update alert avoids leaving it attached to a window that is going away.
        if (alert != null)
            alert.dismiss();
    }

    private static final int REQUEST_MANGO = 10001;

    /**
     * Builds the version string sent on Google builds. For example 2.3 becomes "UAT.version.2.3"
     * when the base URL contains "3tech", otherwise "ValriLio.version.2.3". It also records the
     * code and name in AppVersion.
     */
    private String getVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pInfo.versionName;
        if (Link.URLhead.contains("3tech")) {
            version = "UAT.version." + version;
        } else {
            version = "ValriLio.version." + version;
        }

        Profile.version = version;
        AppVersion.versionCode = pInfo.versionCode;
        AppVersion.versionName = pInfo.versionName;
        return version;
    }

    /**
     * Only RESULT_OK under REQUEST_MANGO starts the code login. A cancel does nothing and the
     * login screen stays.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MANGO) {
            if (resultCode == RESULT_OK) {
                String code = data.getStringExtra("code");
                loginMangoApp(code);
            }
        }
    }

    /**
     * Exchanges a login code for a session. success fills Member and both preference files as
     * checkLoginRunnable does, then authorizes. mapping_login saves mangoappsId and mangoappsKey
     * and shows the mango_app_mapping_desc text, so the next username login goes to the mapping
     * URL. fail shows the login-failed dialog.
     */
    class MangoLoginRunnable implements Runnable {
        private final String code;

        MangoLoginRunnable(String code) {
            this.code = code;
        }

        @Override
        public void run() {
            boolean authorizeNeeded = false;

            String urlmango = URLs.postMangoURL(LoginActivity.this, code, FCMService.getDeviceToken());
            try {
                jsonObject1 = getJSON.postJSONObject(getJSON.httpClient, urlmango, Member.param);
                String result = "";
                if (jsonObject1.has("result")) {
                    result = jsonObject1.getString("result");
                }
                if (result != null && result.equals("success")) {
                    authorizeNeeded = true;
                    if (jsonObject1.has("user")) {
                        JSONObject json_user = jsonObject1.getJSONObject("user");
                        if (json_user.has("lastLogin")) Member.lastLogin = json_user.getString("lastLogin");
                        if (json_user.has("token")) Member.token = json_user.getString("token");
                        if (json_user.has("employeeId")) Member.employeeId = json_user.getString("employeeId");
                        if (json_user.has("memberId")) Member.memberId = json_user.getString("memberId");
                        if (json_user.has("level")) Member.level = json_user.getString("level");
                        if (json_user.has("name")) Member.name = json_user.getString("name");
                        if (json_user.has("email")) Member.email = json_user.getString("email");
                        if (json_user.has("imgUrl")) Member.imgUrl = json_user.getString("imgUrl");

                        Member.mangoAppsLinked = json_user.optInt("mangoAppsLinked", 0);

                        sp = getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
                        spe = sp.edit();
                        JSONObject json_data = jsonObject1.getJSONObject("branding");

                        Brand brand= new Brand(json_data.optString("menu_cell_bg",""),json_data.optString("menu_section_bg",""), json_data.optString("menu_header_bg",""), json_data.optString("menu_header_logo",""));

                        spe.putString("menu_cell_bg", brand.getCellBackgroundColor());
                        spe.putString("menu_section_bg", brand.getSectionBackgroundColor());
                        spe.putString("menu_header_bg", brand.getHeaderBackgroundColor());
                        spe.putString("menu_header_logo", brand.getLogoURL());
                        spe.putString("token", Member.token);
                        spe.putString("memberId", Member.memberId);
                        spe.putString("name", Member.name);
                        spe.putString("lastLogin", Member.lastLogin);
                        spe.putString("employeeId", Member.employeeId);
                        // This path also records loginType as username, the same as the password
                        // login.
                        spe.putString("loginType", "username");
                        spe.putString("memberImg", Member.imgUrl);
                        spe.commit();

                        sp2 = getSharedPreferences("ValriLio_username", Context.MODE_PRIVATE);
                        spe2 = sp2.edit();
                        spe2.putString("employeeId", Member.employeeId);
                        spe2.commit();
                    }

                    if(jsonObject1.has("workshopAvailable")){
                        Member.workshopAvailable = jsonObject1.getBoolean("workshopAvailable");
                    }

                } else if (result != null && result.equals("mapping_login")) {
                    // optString gives empty strings when the ids are absent. mangoappsId is still
                    // non-null afterwards, so the next username login uses the mapping URL either
                    // way.
                    mangoappsId = jsonObject1.optString("mangoappsId", "");
                    mangoappsKey = jsonObject1.optString("mangoappsKey", "");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (daloading != null) daloading.dismiss();
                            if (daloginfail != null) daloginfail.dismiss();
                            // The spinner closes and the text explains what to do next. The user
                            // then enters a username and password in the form.
                            infoTextView.setText(R.string.mango_app_mapping_desc);
                        }
                    });
                } else if (result != null && result.equals("fail")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (daloading != null) daloading.dismiss();
                            if (daloginfail != null) daloginfail.dismiss();
                            daloginfail = new Dialog(loginActivity);
                            daloginfail.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            daloginfail.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            daloginfail.setContentView(R.layout.login_fail);
                            daloginfail.setCancelable(false);
                            Button confirm = (Button) daloginfail.findViewById(R.id.confirm_login_fail);
                            confirm.setOnClickListener(new LoginActivity.loginfailConfirmClick());
                            daloginfail.show();
                        }
                    });
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                setConnectionfailDialog(this);
            }

            if (authorizeNeeded) {
                String urlAuthorize = "";
                if (Link.isgoogleversion) {
                    urlAuthorize = URLs.postIsAuthorizeURL(LoginActivity.this, getVersion(), FCMService.getDeviceToken());
                } else {
                    urlAuthorize = URLs.postIsAuthorizeURL(LoginActivity.this, currentTime, FCMService.getDeviceToken());
                    Profile.version = currentTime;
                }
                try {
                    jsonObject1 = getJSON.postJSONObject(getJSON.httpClient, urlAuthorize, Member.param);
                    // When result is missing, has() is false and the reply takes the retry branch
                    // without throwing.
                    if (jsonObject1.has("result") && jsonObject1.getString("result").equals("success")) {
                        if(jsonObject1.has("workshopAvailable")){
                            Member.workshopAvailable = jsonObject1.getBoolean("workshopAvailable");
                        }

                        if(jsonObject1.has("version")){
                            JSONObject version = jsonObject1.getJSONObject("version");
                            updateDates(version);
                        }

                        // From here the flow matches checkAuthorizeRunnable: the profile loads
                        // inline, then folderRunnable and courseRunnable are queued in that order.
                        getUserJson();
                        mThreadHandler.post(folderRunnable);
                        mThreadHandler.post(courseRunnable);
                    } else {
                        if (InternetState.networkIsConnect(loginActivity, true)) {
                            if (retryLogin < 5) {
                                // This same object is reposted, so a retry repeats the code
                                // exchange as well as the authorization. retryLogin is the counter
                                // checkLoginRunnable also uses.
                                mThreadHandler.post(this);
                                retryLogin++;
                            } else {
                                retryLogin = 0;
                                if (daloading != null) daloading.dismiss();
                                if (daconnectionfail != null) daconnectionfail.dismiss();

                                daconnectionfail = new Dialog(loginActivity);
                                daconnectionfail.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                daconnectionfail.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                daconnectionfail.setContentView(R.layout.connection_fail);
                                daconnectionfail.setCancelable(false);

                                Button confirm = (Button) daconnectionfail.findViewById(R.id.confirm_connection_fail);
                                confirm.setOnClickListener(new LoginActivity.loginconnectionConfirmClick());
                                daconnectionfail.show();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setConnectionfailDialog(this);
                }
            }
        }
    }

    /**
     * The Runnable is queued first and the spinner is shown afterwards on the calling thread. The
     * Runnable's own dialogs dismiss daloading when it finishes.
     */
    private void loginMangoApp(String code) {
        Runnable loginApp = new MangoLoginRunnable(code);
        mThreadHandler.post(loginApp);

        if (daloading != null) daloading.dismiss();
        daloading = new Dialog(loginActivity);
        daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        daloading.setContentView(R.layout.loading);
        daloading.setCancelable(false);
        daloading.show();
    }

    /**
     * The four main Runnables are removed and the looper is quit. Work that is queued but not
     * started is dropped, and a Runnable that is already running finishes its current step.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (mThreadHandler != null) {
            mThreadHandler.removeCallbacks(checkAuthorizeRunnable);
            mThreadHandler.removeCallbacks(checkLoginRunnable);
            mThreadHandler.removeCallbacks(courseRunnable);
            mThreadHandler.removeCallbacks(folderRunnable);
        }
        if (mThread != null) {
            mThread.quit();
        }
    }

    /**
     * Replaces the spinner with the connection-failure dialog. confirm only closes it. reconnect
     * shows the spinner again and posts runnableRetry on the worker thread, so each caller decides
     * what a retry repeats, usually itself.
     */
    public void setConnectionfailDialog(final Runnable runnableRetry) {
        if (daloading != null) daloading.dismiss();
        if (daconnectionfail != null) daconnectionfail.dismiss();

        daconnectionfail = new Dialog(loginActivity);
        daconnectionfail.requestWindowFeature(Window.FEATURE_NO_TITLE);
        daconnectionfail.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        daconnectionfail.setContentView(R.layout.connection_fail);
        daconnectionfail.setCancelable(false);

        Button confirm = (Button) daconnectionfail.findViewById(R.id.confirm_connection_fail);
        confirm.setOnClickListener(new LoginActivity.loginconnectionConfirmClick());

        Button reconnect = (Button) daconnectionfail.findViewById(R.id.reconnect);
        reconnect.setOnClickListener(new View.OnClickListener() {
                                         public void onClick(View v) {
                                             if (daconnectionfail != null) daconnectionfail.dismiss();
                                             if (daloading != null) daloading.dismiss();
                                             daloading = new Dialog(loginActivity);
                                             daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                             daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                             daloading.setContentView(R.layout.loading);
                                             daloading.setCancelable(false);
                                             daloading.show();
                                             mThreadHandler.post(runnableRetry);
                                         }
                                     }
        );
        daconnectionfail.show();
    }

    /**
     * Back on the choice screen ends the whole process. Back inside a form returns to the choice
     * screen.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isChooseLogin == 0) {
            // killProcess ends the app without finishing the activity stack, so the next launch
            // starts a fresh process and onCreate runs again.
            android.os.Process.killProcess(android.os.Process.myPid());
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_BACK && isChooseLogin == 1) {
            isChooseLogin = 0;
            username_login.setVisibility(View.GONE);
            public_reg.setVisibility(View.GONE);
            login_choose.setVisibility(View.VISIBLE);
            return true;
        } else {
            // Other keys return false and keep their default handling.
            return false;
        }
    }

    /**
     * Turns the course JSON, keyed by course id, into Course objects with their modules, products,
     * keywords, photo lists and images. It replaces Course.fullCourseListArray and saves a
     * serialized copy for courseRunnable's fast restore. Required fields use get*, so one missing
     * field throws out of the method before the map is replaced.
     */
    private void putJsontoCourseObject(JSONObject jsonObject1, long LastUpdateTime) throws JSONException {
        HashMap<Integer, Course> courseArray = new HashMap<Integer, Course>();
        Course course = null;
        Iterator<String> it = jsonObject1.keys();
        JSONObject jsonObject2;

        while (it.hasNext()) {
            String key = it.next();
            jsonObject2 = (JSONObject) jsonObject1.get(key);
            course = new Course();
            course.setCatId(jsonObject2.getInt("catId"));
            course.setCid(jsonObject2.getInt("cid"));
            course.setDescription(jsonObject2.getString("description"));
            course.setElectiveOrComplusory(jsonObject2.getString("ctype"));
            course.setImgUrl(jsonObject2.getString("imgUrl"));
            course.setImgWideUrl(jsonObject2.getString("imgWideUrl"));
            course.setFilename(jsonObject2.getString("filename"));
            course.setFilenameWide(jsonObject2.getString("filenameWide"));
            course.setIsPrivateType(jsonObject2.getString("privateType"));
            course.setName(jsonObject2.getString("name"));
            course.setUpdateDate(jsonObject2.getLong("updateDate"));

            // Worked values with LastUpdateTime 1000: a first read with 0 marks every course, a
            // course dated 1500 or 1000 is marked, and a course dated 900 is not.
            if (LastUpdateTime == 0)    // first time to read
            {
                course.setIsPhotoNeedUpdate(true);
            } else if (jsonObject2.getLong("updateDate") >= LastUpdateTime && LastUpdateTime > 0) {
                course.setIsPhotoNeedUpdate(true);
            } else if (jsonObject2.getLong("updateDate") < LastUpdateTime && LastUpdateTime > 0) {
                course.setIsPhotoNeedUpdate(false);
            }

            course.setCreateDate(jsonObject2.getLong("createDate"));
            course.setPublishDate(jsonObject2.getLong("publishDate"));
            course.setCatRGB(jsonObject2.getString("catRGB"));
            course.setCatName(jsonObject2.getString("catName"));
            course.setOrgName(jsonObject2.getString("orgName"));

            // A reading of 0 means not reading, and any other number means reading.
            if (jsonObject2.getInt("reading") == 0)
                course.setIsReading(false);
            else course.setIsReading(true);

            ArrayList<Module> moduleArray = new ArrayList<Module>();
            Module module;
            JSONArray jArray = new JSONArray();
            jArray = jsonObject2.getJSONArray("classes");
            for (int i = 0; i < jArray.length(); i++) {
                module = new Module();
                module.setMid(jArray.getJSONObject(i).getInt("mid"));
                module.setDescription(jArray.getJSONObject(i).getString("description"));
                module.setName(jArray.getJSONObject(i).getString("name"));
                ArrayList<Product> productArray = new ArrayList<Product>();
                Product product;
                JSONArray jArray_product = new JSONArray();
                jArray_product = jArray.getJSONObject(i).getJSONArray("products");
                for (int j = 0; j < jArray_product.length(); j++) {
                    product = new Product();
                    product.setName(jArray_product.getJSONObject(j).getString("name"));
                    product.setPid(jArray_product.getJSONObject(j).getInt("pid"));
                    product.setDescription(jArray_product.getJSONObject(j).getString("description"));
                    product.setImgURL(jArray_product.getJSONObject(j).getString("imgUrl"));
                    product.setUpdateDate(jArray_product.getJSONObject(j).getLong("updateDate"));
                    // Products compare with the static Last stamp using a strict greater-than.
                    // With Last at 1000, a product dated 1000 is not marked, while a course dated
                    // 1000 is.
                    if (jArray_product.getJSONObject(j).getLong("updateDate") > jsonCourseLastUpdateDate)
                        product.setNeedUpdate(true);
                    productArray.add(product);
                }
                module.setProductList(productArray);
                ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
                Bookmark bookmark;
                JSONArray jArray_keyWords = new JSONArray();
                // Keywords are optional. A missing or malformed keywords array is logged, and the
                // module's keyword list is not set.
                try {
                    jArray_keyWords = jArray.getJSONObject(i).getJSONArray("keywords");
                    for (int k = 0; k < jArray_keyWords.length(); k++) {
                        bookmark = new Bookmark();
                        bookmark.setTag(jArray_keyWords.getJSONObject(k).getString("tag"));
                        bookmark.setTid(jArray_keyWords.getJSONObject(k).getInt("tid"));
                        bookmark.setTagDesc(jArray_keyWords.getJSONObject(k).getString("description"));
                        bookmarks.add(bookmark);
                    }
                    module.setKeyWordsList(bookmarks);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A module has either a path or, when path is empty, a list of photo URLs. The
                // path key itself must be present, because getString throws for a missing key.
                if (jArray.getJSONObject(i).getString("path") == null || jArray.getJSONObject(i).getString("path").equals("")) {

                    JSONArray jArray_photoURL = jArray.getJSONObject(i).getJSONArray("photoURL");
                    ArrayList<String> photoURLList = new ArrayList<String>();
                    for (int j = 0; j < jArray_photoURL.length(); j++) {
                        photoURLList.add(jArray_photoURL.getString(j));
                        Log.i("Module Image URL", jArray_photoURL.getString(j));
                    }
                    module.setPhotoURLList(photoURLList);
                } else {
                    module.setPath(jArray.getJSONObject(i).getString("path"));
                }

                //Add Image Array

                if (jArray.getJSONObject(i).getJSONArray("images").length() > 0) {
                    JSONArray jArray_images = jArray.getJSONObject(i).getJSONArray("images");
                    Gson gson = new Gson();
                    ArrayList<Image> images = new ArrayList<Image>();
                    images = gson.fromJson(jArray_images.toString(), new TypeToken<ArrayList<Image>>() {
                    }.getType());
                    module.setImages(images);

                }
                moduleArray.add(module);
            }
            course.setModuleList(moduleArray);
            course.setModuleListSize(moduleArray.size());
            // Keys are parsed as integers and become the ids that updateCourseIndexData and
            // putJsontoCourseCountLike look up.
            courseArray.put(Integer.parseInt(key), course);
        }
        Course.fullCourseListArray = courseArray;

        // Store in Valrilio_CourseList storage
        // beware the preference file size limit
        SharedPreferences settings = getSharedPreferences("ValriLio_CourseList", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        // The serialized map is stored in its own preference file, separate from the raw JSON in
        // the main file.
        editor.putString("fullCourseListArray", convertObjToString(courseArray));

        editor.commit();
    }

    /**
     * Java-serializes the object and returns it as Base64 text. On any failure it logs and returns
     * an empty string, which courseRunnable treats as no saved copy.
     */
    private String convertObjToString(Serializable object) {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        String encodedB64 = "";
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            oos.flush();
            // Base64.DEFAULT inserts line breaks. restoreObjFromString decodes with the same
            // flag.
            encodedB64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (Exception ex) {
            Log.e("LoginActivity", "convertObjToString Exception: " + ex.getMessage());
            ex.printStackTrace();
        }

        if (oos != null) { try { oos.close(); } catch (Exception ex) {} oos = null; }
        if (baos != null) { try { baos.close(); } catch (Exception ex) {} baos = null; }

        return encodedB64;
    }

    /**
     * Reverses convertObjToString and returns null on any failure, for example a malformed string
     * or a stored class that no longer matches. Callers must cast the result.
     */
    private Object restoreObjFromString(String encodedB64) {
        Object returnedObj = null;
        ByteArrayInputStream bais = null;
        ObjectInputStream objStream = null;
        try {
            bais = new ByteArrayInputStream(Base64.decode(encodedB64, Base64.DEFAULT));
            objStream = new ObjectInputStream(bais);
            returnedObj = objStream.readObject();
            objStream.close();
        } catch (Exception ex) {
            Log.e("LoginActivity", "restoreObjFromString Exception: " + ex.getMessage());
            ex.printStackTrace();
        }

        if (objStream != null) { try { objStream.close(); } catch (Exception ex) {} objStream = null; }
        if (bais != null) { try { bais.close(); } catch (Exception ex) {} bais = null; }

        return returnedObj;
    }

    /**
     * Parses the folder JSON, keyed by folder id, into Folder objects and replaces
     * Folder.orgFolder. The default, cn, en and tw titles are required, while the other language
     * titles default to an empty string when absent.
     */
    private void putJsontoOrgFolderObject(JSONObject jsonObject1) throws JSONException {
        HashMap<Integer, Folder> folderMap = new HashMap<Integer, Folder>();
        Folder folder = null;
        Iterator<String> it = jsonObject1.keys();
        //parsing the first layer
        JSONObject jsonObject2;

        while (it.hasNext()) {
            String key = it.next();
            jsonObject2 = (JSONObject) jsonObject1.get(key);
            folder = new Folder();
            folder.setCanDelete(jsonObject2.getInt("canDelete"));
            folder.setFolderId(jsonObject2.getInt("folderId"));
            folder.setName(jsonObject2.getString("title"));
            folder.setRanking(jsonObject2.getInt("ranking"));
            folder.setSize(jsonObject2.getInt("size"));
            folder.setType(jsonObject2.getString("type_"));
            folder.setName_cn(jsonObject2.getString("title_cn"));
            folder.setName_en(jsonObject2.getString("title_en"));
            folder.setName_tw(jsonObject2.getString("title_tw"));

            folder.setName_th(jsonObject2.optString("title_th"));
            folder.setName_ro(jsonObject2.optString("title_ro"));
            folder.setName_es(jsonObject2.optString("title_es"));
            folder.setName_pt(jsonObject2.optString("title_pt"));
            folder.setName_de(jsonObject2.optString("title_de"));
            folder.setName_fr(jsonObject2.optString("title_fr"));
            folder.setName_it(jsonObject2.optString("title_it"));
            folder.setName_cs(jsonObject2.optString("title_cs"));
            folder.setName_sk(jsonObject2.optString("title_sk"));
            folder.setName_hu(jsonObject2.optString("title_hu"));
            folder.setName_ru(jsonObject2.optString("title_ru"));
            folder.setName_lt(jsonObject2.optString("title_lt"));
            folder.setName_lv(jsonObject2.optString("title_lv"));
            folder.setName_vi(jsonObject2.optString("title_vi"));

            // parentId and catRGB are required, so a folder without them aborts the whole parse.
            folder.setParentFolderId(jsonObject2.getInt("parentId"));
            folder.setCatRGB(jsonObject2.getString("catRGB"));

            //store the child course list into folder
            ArrayList<Integer> childCourseList = new ArrayList<Integer>();
            JSONArray jArrayChildCourse = new JSONArray();
            jArrayChildCourse = jsonObject2.getJSONArray("childCourses");
            Log.i("fid", "" + folder.getFolderId());
            Log.i("course size", "" + jArrayChildCourse.length());

            // Folder type COURSE is set when the folder holds courses. If it also has child folders,
            // the block below overwrites the type with FOLDER.
            if (jArrayChildCourse.length() > 0) {    //this folder is the second layer folder
                for (int i = 0; i < jArrayChildCourse.length(); i++) {
                    childCourseList.add(jArrayChildCourse.getInt(i));
                }
                folder.setChildCourses(childCourseList);
                folder.setThisFolderType(Folder.COURSE);
            }

            //store the child folders list into folder
            ArrayList<Integer> childFolderList = new ArrayList<Integer>();
            JSONArray jArrayChildFolder = new JSONArray();
            jArrayChildFolder = jsonObject2.getJSONArray("childFolders");
            Log.i("fid", "" + folder.getFolderId());
            Log.i("folder size", "" + jArrayChildFolder.length());

            // A folder with neither child courses nor child folders keeps its default type and
            // gets no child lists.
            if (jArrayChildFolder.length() > 0) {    //this folder is the first layer folder
                for (int j = 0; j < jArrayChildFolder.length(); j++) {
                    childFolderList.add(jArrayChildFolder.getInt(j));
                }
                folder.setChildFolders(childFolderList);
                folder.setThisFolderType(Folder.FOLDER);
            }

            folderMap.put(Integer.parseInt(key), folder);
        }

        Folder.orgFolder = folderMap;
    }

    /**
     * Marks courses in Course.fullCourseListArray from the member's lists and copies module
     * scores. Ids missing from the map are skipped. Example: with bookmarkedCourses [3, 8] and
     * only course 3 loaded, course 3 is marked and 8 is ignored.
     */
    private void updateCourseIndexData() {
        if(Course.fullCourseListArray != null && Course.fullCourseListArray.size()>0) {
            for (int cid : Member.bookmarkedCourses) {
                if (Course.fullCourseListArray.get(cid) != null)
                    Course.fullCourseListArray.get(cid).setIsBookmarked(true);
            }
            for (int cid : Member.enrolledCourses) {
                if (Course.fullCourseListArray.get(cid) != null)
                    Course.fullCourseListArray.get(cid).setIsEnrolled(true);
            }
            for (int cid : Member.likedCourses) {    //initial all Member.likedCourses
                if (Course.fullCourseListArray.get(cid) != null)
                    Course.fullCourseListArray.get(cid).setIsLike(true);
            }
            // moduleScores maps a course id to a map from module id to score. A module without an
            // entry keeps its current score.
            for (Map.Entry<Integer, HashMap<Integer, Double>> entry1 : Member.moduleScores.entrySet()) {
                if (Course.fullCourseListArray.get(entry1.getKey()) != null && Course.fullCourseListArray.get(entry1.getKey()).getModuleList() != null)
                    for (Module module : Course.fullCourseListArray.get(entry1.getKey()).getModuleList()) {
                        if (entry1.getValue().get(module.getMid()) != null)
                            module.setModuleScore(entry1.getValue().get(module.getMid()).doubleValue());
                    }
            }
        }

    }

    /**
     * Copies the user profile into Member and Bookmark: course id lists, credits, tags, private
     * settings, scores, user folders, and the profile and progress fields. Each section has its
     * own try, so a missing key is logged and the method moves on to the next section.
     */
    private void putJsontoUserObject(JSONObject jsonObject) {
        if (jsonObject != null) {
            Log.i("User JSON object", jsonObject.toString());
            JSONArray jsonArray = new JSONArray();
            JSONObject jObject_data = new JSONObject();

            try {
                jsonArray = jsonObject.getJSONArray("bookmarkedCourses");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            ArrayList<Integer> userBookmarkedCourses = new ArrayList<Integer>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    userBookmarkedCourses.add(jsonArray.getInt(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e1) {e1.printStackTrace();}
            }
            Member.bookmarkedCourses = userBookmarkedCourses;

            try {
                jsonArray = jsonObject.getJSONArray("enrolledCourses");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            ArrayList<Integer> userEnrolledCourses = new ArrayList<Integer>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    userEnrolledCourses.add(jsonArray.getInt(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e1) {}
            }
            Member.enrolledCourses = userEnrolledCourses;

            try {
                jsonArray = jsonObject.getJSONArray("likedCourses");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            ArrayList<Integer> userLikedCourses = new ArrayList<Integer>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    userLikedCourses.add(jsonArray.getInt(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e1) {e1.printStackTrace();}
            }
            Member.likedCourses = userLikedCourses;

            //start extracting user's course credit data
            HashMap<Integer, Integer> uMap = new HashMap<Integer, Integer>();
            try {
                jObject_data = jsonObject.getJSONObject("courseCredits");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Iterator<String> it = jObject_data.keys();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    uMap.put(Integer.parseInt(key), jObject_data.getInt(key));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Member.courseCredits = uMap;

            HashMap<Integer, String> uMapTags = new HashMap<Integer, String>();
            try {
                jObject_data = jsonObject.getJSONObject("bookmarkedTags");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            it = jObject_data.keys();
            ArrayList<Bookmark> userBookmaredTags = new ArrayList<Bookmark>();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    // Each tag feeds two places: Member.bookmarkedTags maps tid to tag text, and
                    // Bookmark.userBookmark holds full Bookmark objects already marked as
                    // bookmarked.
                    uMapTags.put(Integer.parseInt(key), jObject_data.getJSONObject(key).getString("tag"));
                    Bookmark bookmark = new Bookmark();
                    bookmark.setTid(jObject_data.getJSONObject(key).getInt("tid"));
                    bookmark.setTag(jObject_data.getJSONObject(key).getString("tag"));
                    bookmark.setTagDesc(jObject_data.getJSONObject(key).getString("description"));
                    bookmark.setIsBookmarked(true);
                    userBookmaredTags.add(bookmark);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Bookmark.userBookmark = userBookmaredTags;
            Member.bookmarkedTags = uMapTags;

            HashMap<Integer, Boolean> uMapPrivateType = new HashMap<Integer, Boolean>();
            try {
                jObject_data = jsonObject.getJSONObject("coursePrivateSetting");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Iterator<String> it3 = jObject_data.keys();
            while (it3.hasNext()) {
                String key3 = it3.next();
                try {
                    // The comparison is case-sensitive. "Y" becomes true, and "N", "y" or any
                    // other string becomes false.
                    uMapPrivateType.put(Integer.parseInt(key3), ((jObject_data.getString(key3).equals("Y")) ? true : false));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Member.coursePrivateSetting = uMapPrivateType;

            HashMap<Integer, Double> uMapCourseScore = new HashMap<Integer, Double>();
            try {
                jObject_data = jsonObject.getJSONObject("courseScores");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Iterator<String> it2 = jObject_data.keys();
            while (it2.hasNext()) {
                String key2 = it2.next();
                try {
                    uMapCourseScore.put(Integer.parseInt(key2), jObject_data.getDouble(key2));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Member.courseScores = uMapCourseScore;

            try {
                Gson gson = new Gson();
                // moduleScores is read as a string and parsed by Gson into nested maps. Gson
                // converts the string keys of the JSON into Integer keys.
                HashMap<Integer, HashMap<Integer, Double>> moduleScore = gson.fromJson(jsonObject.getString("moduleScores"), new TypeToken<HashMap<Integer, HashMap<Integer, Double>>>() {
                }.getType());
                Member.moduleScores = moduleScore;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                jObject_data = jsonObject.getJSONObject("folders");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            HashMap<Integer, Folder> userFolder = new HashMap<Integer, Folder>();
            Iterator<String> it5 = jObject_data.keys();
            while (it5.hasNext()) {
                String key = it5.next();
                JSONObject jsonObject2 = new JSONObject();
                try {
                    jsonObject2 = (JSONObject) jObject_data.get(key);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                Folder folder = new Folder();
                try {
                    folder.setCanDelete(jsonObject2.getInt("canDelete"));
                    folder.setFolderId(jsonObject2.getInt("folderId"));
                    folder.setName(jsonObject2.getString("title"));
                    folder.setName_cn(jsonObject2.getString("title_cn"));
                    folder.setName_en(jsonObject2.getString("title_en"));
                    folder.setName_tw(jsonObject2.getString("title_tw"));

                    folder.setName_th(jsonObject2.optString("title_th"));
                    folder.setName_ro(jsonObject2.optString("title_ro"));
                    folder.setName_es(jsonObject2.optString("title_es"));
                    folder.setName_pt(jsonObject2.optString("title_pt"));
                    folder.setName_de(jsonObject2.optString("title_de"));
                    folder.setName_fr(jsonObject2.optString("title_fr"));
                    folder.setName_it(jsonObject2.optString("title_it"));
                    folder.setName_cs(jsonObject2.optString("title_cs"));
                    folder.setName_sk(jsonObject2.optString("title_sk"));
                    folder.setName_hu(jsonObject2.optString("title_hu"));
                    folder.setName_ru(jsonObject2.optString("title_ru"));
                    folder.setName_lt(jsonObject2.optString("title_lt"));
                    folder.setName_lv(jsonObject2.optString("title_lv"));
                    folder.setName_vi(jsonObject2.optString("title_vi"));

                    folder.setRanking(jsonObject2.getInt("ranking"));
                    folder.setSize(jsonObject2.getInt("size"));
                    folder.setType(jsonObject2.getString("type_"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                //store the child course list into folder
                ArrayList<Integer> childCourseList = new ArrayList<Integer>();
                JSONArray jArrayChildCourse = new JSONArray();
                try {
                    jArrayChildCourse = jsonObject2.getJSONArray("childCourses");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                // User folders get child lists even when the JSON has none, as empty lists, unlike
                // org folders.
                if (jArrayChildCourse.length() > 0) {    //this folder is the second layer folder
                    for (int j = 0; j < jArrayChildCourse.length(); j++) {
                        try {
                            childCourseList.add(jArrayChildCourse.getInt(j));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    folder.setChildCourses(childCourseList);
                } else {
                    folder.setChildCourses(new ArrayList<Integer>());
                }

                //store the child folders list into folder
                ArrayList<Integer> childFolderList = new ArrayList<Integer>();
                JSONArray jArrayChildFolder = new JSONArray();
                try {
                    jArrayChildFolder = jsonObject2.getJSONArray("childFolders");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                if (jArrayChildFolder.length() > 0) {    //this folder is the first layer folder
                    for (int j = 0; j < jArrayChildFolder.length(); j++) {
                        try {
                            childFolderList.add(jArrayChildFolder.getInt(j));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    folder.setChildFolders(childFolderList);
                } else {
                    folder.setChildFolders(new ArrayList<Integer>());
                }
                userFolder.put(Integer.parseInt(key), folder);

            }

            Member.userIndexFolders = userFolder;
            // One try covers the rest, so the first missing field stops the copy and the later
            // fields keep their previous values.
            try {
                Member.email = jsonObject.getString("email");
                Member.employeeId = jsonObject.getString("employeeId");
                Member.fbId = jsonObject.getString("fbId");
                Member.lastLogin = jsonObject.getString("lastLogin");
                Member.memberId = jsonObject.getString("memberId");
                // The favourite folder id comes from this profile and is stored statically on
                // Folder.
                Folder.myFavourFolder = jsonObject.getInt("favFolderId");

                JSONObject spiderList = jsonObject.getJSONObject("spiderList");
                Member.dperfectionist = spiderList.getDouble("Perfectionist");
                Member.dachiever = spiderList.getDouble("Achiever");
                Member.dexplorer = spiderList.getDouble("Explorer");
                Member.defficient = spiderList.getDouble("Efficient");
                Member.dconsistency = spiderList.getDouble("Consistency");
                Member.dhelper = spiderList.getDouble("Helper");
                Member.gpa = jsonObject.getString("gpa");

                Member.ccount = jsonObject.getInt("ccount");
                Member.ecount = jsonObject.getInt("ecount");

                Member.comReq = jsonObject.getInt("comReq");
                Member.eleReq = jsonObject.getInt("eleReq");

                Member.progressBlock = jsonObject.getInt("progressBlock");
                // The server's progressBlock is shifted down by one when positive. Example: 3
                // becomes 2, and 0 stays 0.
                if (Member.progressBlock > 0) {
                    Member.progressBlock = Member.progressBlock - 1;
                }
                Member.progressStar = jsonObject.getInt("progressStar");
                Log.i("star and Block", Member.progressStar + " and " + Member.progressBlock);
                Member.ranking = jsonObject.getInt("ranking");
                Member.reqMsg = jsonObject.getString("reqMsg");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Keys are course ids and values are like counts. Non-numeric keys and ids missing from
     * Course.fullCourseListArray are skipped without logging, so this must run after that map is
     * built.
     */
    private void putJsontoCourseCountLike(JSONObject jsonObject) {
        if (jsonObject != null) {
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    Course.fullCourseListArray.get(Integer.parseInt(key)).setLikeCount(jsonObject.getInt(key));
                } catch (NumberFormatException e) {
                } catch (NullPointerException e2) {

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the full tag catalogue: tid and tag lists in key order, plus a map from tid to
     * Bookmark. A tag is marked bookmarked when Member.bookmarkedTags holds its tid, so
     * getUserJson must run first.
     */
    private void putJsontoAllTag(JSONObject jsonObject) {
        if (jsonObject != null) {
            ArrayList<Integer> allBookmarkTid = new ArrayList<Integer>();
            ArrayList<String> allBookmarkTag = new ArrayList<String>();
            HashMap<Integer, Bookmark> bookmarks = new HashMap<Integer, Bookmark>();

            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    allBookmarkTid.add(jsonObject.getJSONObject(key).getInt("tid"));
                    allBookmarkTag.add(jsonObject.getJSONObject(key).getString("tag"));

                    Bookmark bookmark = new Bookmark();
                    bookmark.setTid(jsonObject.getJSONObject(key).getInt("tid"));
                    bookmark.setTag(jsonObject.getJSONObject(key).getString("tag"));
                    bookmark.setTagDesc(jsonObject.getJSONObject(key).getString("description"));

                    try {
                        // The inner catch keeps a null Member.bookmarkedTags from dropping the
                        // tag; the tag is then added without the bookmarked mark.
                        if (Member.bookmarkedTags.get(jsonObject.getJSONObject(key).getInt("tid")) != null)
                            bookmark.setIsBookmarked(true);
                    } catch (NullPointerException e2) {
                    }

                    bookmarks.put(jsonObject.getJSONObject(key).getInt("tid"), bookmark);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (NullPointerException e2) {
                    e2.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Bookmark.allBookmarkTid = allBookmarkTid;
            Bookmark.allBookmarkTag = allBookmarkTag;
            Bookmark.AllBookmark = bookmarks;
        }
    }

    /**
     * Joins the body lines without line breaks, so a body with the lines a and b comes back as ab.
     */
    private String readAsString(HttpResponse response) throws IOException {
        StringBuilder string = new StringBuilder();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                string.append(line);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return string.toString();
    }

    /**
     * Opens the store page for the package in the store app. When no activity handles that scheme,
     * it opens the same page in a browser.
     */
    private void downloadAndInstall() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valrilio.asw")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.valrilio.asw")));
        }
    }

    /**
     * Used by every login-failed dialog. It dismisses whichever instance daloginfail holds when
     * clicked.
     */
    public class loginfailConfirmClick implements OnClickListener {
        public void onClick(View v) {
            if (daloginfail != null) daloginfail.dismiss();
        }
    }

    /**
     * Used by every connection-failure dialog's confirm button. It closes the dialog without
     * retrying.
     */
    public class loginconnectionConfirmClick implements OnClickListener {
        public void onClick(View v) {
            if (daconnectionfail != null) daconnectionfail.dismiss();
        }
    }

    /**
     * Saves loginType as username, copies the typed credentials into the tmp fields, queues
     * checkLoginRunnable and shows the spinner. The fields are read on the worker thread, so they
     * are set before posting.
     */
    public class loginClick implements OnClickListener {

        public void onClick(View v) {

            SharedPreferences.Editor editor = getSharedPreferences("ValriLio", Context.MODE_PRIVATE).edit();
            editor.putString("loginType", "username");
            editor.commit();

            tmp_username = login_username_input.getText().toString();
            tmp_password = login_password_input.getText().toString();

            mThreadHandler.post(checkLoginRunnable);
            if (daloading != null) daloading.dismiss();
            daloading = new Dialog(loginActivity);
            daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            daloading.setContentView(R.layout.loading);
            daloading.setCancelable(false);
            daloading.show();
        }
    }

    /**
     * Copies the sign-up email and password into the tmp fields before queuing publicRegStart,
     * which reads them on the worker thread, then shows the spinner.
     */
    public class publicRegClick implements OnClickListener {
        public void onClick(View v) {
            tmp_pub_email = public_reg_email_input.getText().toString();
            tmp_pub_password = public_reg_password_input.getText().toString();
            Log.i("tmp_pub_email", tmp_pub_email);
            mThreadHandler.post(publicRegStart);
            if (daloading != null) daloading.dismiss();
            daloading = new Dialog(loginActivity);
            daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            daloading.setContentView(R.layout.loading);
            daloading.setCancelable(false);
            daloading.show();
        }
    }

    /**
     * Pairs an HTTP status with its body: bytes for 200 and text otherwise. getContentAsString
     * therefore only works for results that are not OK, because casting bytes to String throws.
     */
    class Result {
        private int status;
        private Object content;

        public Result(int status, Object content) {
            this.status = status;
            this.content = content;
        }

        public int getStatus() {
            return status;
        }

        public boolean isOk() {
            return HttpStatus.SC_OK == status;
        }

        public String getContentAsString() {
            return (String) content;
        }

        public Object getContent() {
            return content;
        }
    }

    /**
     * Uses a new DefaultHttpClient with default settings rather than getJSON.httpClient, so the
     * 3000 ms and 5000 ms timeouts set in onCreate do not apply.
     */
    private Result getAsBytes(String url) throws IOException {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpGet request = new HttpGet(url);
        HttpResponse response = httpclient.execute(request);
        int status = response.getStatusLine().getStatusCode();
        Result result = null;
        if (status == HttpStatus.SC_OK) {
            result = new Result(status, readAsBytes(response));
        } else {
            result = new Result(status, readAsString(response));
        }
        return result;
    }

    /**
     * Copies the body in 512-byte reads into a buffer that starts at 30000 bytes and grows as
     * needed. The loop ends when read returns -1 at the end of the stream.
     */
    private byte[] readAsBytes(HttpResponse response) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(30000);
        InputStream is = response.getEntity().getContent();
        try {
            byte[] buff = new byte[512];
            int readBytes;
            do {
                readBytes = is.read(buff);
                if (readBytes > 0) {
                    byteBuffer.write(buff, 0, readBytes);
                }
            } while (readBytes > 0);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Replaces any earlier code dialog and the spinner with a non-cancelable dialog. submit shows
     * the spinner and queues checkVerifyCode with the typed code. cancel only closes the dialog,
     * leaving the saved ticket for checkVersion at the next start.
     */
    private void startPubRegVerify() {
        if (daenterpubvercode != null) {
            daenterpubvercode.dismiss();
        }

        if (daloading != null) daloading.dismiss();

        daenterpubvercode = new Dialog(loginActivity);
        daenterpubvercode.requestWindowFeature(Window.FEATURE_NO_TITLE);
        daenterpubvercode.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        daenterpubvercode.setContentView(R.layout.verify_pub_reg_code);
        daenterpubvercode.setCancelable(false);

        final EditText verify_code = (EditText) daenterpubvercode.findViewById(R.id.verifyED);
        Button submit = (Button) daenterpubvercode.findViewById(R.id.submit);
        Button cancel = (Button) daenterpubvercode.findViewById(R.id.cancel);

        cancel.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                daenterpubvercode.dismiss();
            }

        });

        submit.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                if (daloading != null) daloading.dismiss();
                daloading = new Dialog(loginActivity);
                daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                daloading.setContentView(R.layout.loading);
                daloading.setCancelable(false);
                daloading.show();

                tmp_pub_verfy_code = verify_code.getText().toString();
                mThreadHandler.post(checkVerifyCode);
            }

        });
        daenterpubvercode.show();
    }

    @Override
    protected void onResume() {
        Log.i("Life Cycle", "On Resume");
        super.onResume();

        // The token is requested again on each resume, so FCMService gets a new token if it
        // changed while the activity was away.
        if (isGooglePlayServicesAvailable(this)) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {

                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", task.getException());
                        return;
                    }

                    // Get new Instance ID token
                    if (task.getResult() != null) {
                        FCMService.setDeviceToken(task.getResult().getToken());
                    }
                }
            });
        }
    }

    /**
     * Reads each stored "last update" stamp into a static field, then takes the server's current
     * stamp for every key the "version" object carries. A key the server leaves out keeps its old
     * current value. Each loader stores the current stamp only after its own download, so a failed
     * download is fetched again on the next start. The static fields are read later by the course,
     * folder, user, keyword and like loaders, so this must run before any of them is posted.
     */
    private void updateDates(JSONObject jsonObject) {
        // Last stamps default to 0 when none is saved, and a 0 makes every loader download. That
        // is what happens on a first start.
        sp = getSharedPreferences("ValriLio", Context.MODE_PRIVATE);

        jsonCourseLastUpdateDate = sp.getLong("CourseLastUpdate", 0);
        jsonFolderLastUpdateDate = sp.getLong("FolderLastUpdate", 0);
        jsonLikeLastUpdateDate = sp.getLong("LikeLastUpdate", 0);
        jsonKeywordLastUpdateDate = sp.getLong("KeywordLastUpdate", 0);
        jsonUserLastUpdateDate = sp.getLong("UserLastUpdate", 0);

        // Any bad value, for example a string where a long is expected, aborts the rest of the
        // block, and the later keys keep their old current values.
        try {
            if(jsonObject.has("course")){
                jsonCourseCurrentUpdateDate = jsonObject.getLong("course");
            }

            if(jsonObject.has("folder")){
                jsonFolderCurrentUpdateDate = jsonObject.getLong("folder");
            }

            if(jsonObject.has("like")){
                jsonLikeCurrentUpdateDate = jsonObject.getLong("like");
            }

            if(jsonObject.has("tag")){
                jsonKeywordCurrentUpdateDate = jsonObject.getLong("tag");
            }

            if(jsonObject.has("user")){
                jsonUserCurrentUpdateDate = jsonObject.getLong("user");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same stamp rule as the loaders. It downloads the profile when the user stamps
     * differ, when either is 0 or when nothing is stored, then saves the stamp and JSON and fills
     * Member. When nothing was downloaded it parses the stored JSON instead. It runs inline in the
     * authorization Runnables, before folderRunnable and courseRunnable are queued.
     */
    private void getUserJson(){
        // get userJson from sharepreference
        String jsonUser = sp.getString("UserJsonStorage", EMPTY);
        Log.i("User Json", jsonUser);
        JSONObject jsonObject1 = new JSONObject();
        if (jsonUserCurrentUpdateDate != jsonUserLastUpdateDate || jsonUserLastUpdateDate == 0 || jsonUserCurrentUpdateDate == 0 || jsonUser.equals("") || jsonUser == null) {
            String url = URLs.getUserProfile();
            try {
                Log.i("MemberId reg by  FB", Member.memberId);
                // The download uses the memberId and token the login path just set. The log line
                // prints the memberId before the request.
                jsonObject1 = getJSON.doGet(url, Member.memberId, Member.token);
                if (jsonObject1 != null && jsonObject1.length() > 0) {
                    sp = getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
                    spe = sp.edit();
                    // The stamp and the JSON are saved before parsing, so the next start treats
                    // this copy as current even if parsing it fails.
                    spe.putLong("UserLastUpdate", jsonUserCurrentUpdateDate);
                    spe.putString("UserJsonStorage", jsonObject1.toString());
                    spe.commit();
                    putJsontoUserObject(jsonObject1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An empty jsonObject1 means the download was skipped or returned nothing, so the cached
        // profile is used.
        if (jsonObject1.length() == 0) {
            try {
                JSONObject json_object1 = new JSONObject(jsonUser);
                putJsontoUserObject(json_object1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the full tag catalogue with the same stamp rule and fallback as getUserJson, then
     * builds the Bookmark catalogue with putJsontoAllTag. courseRunnable calls it after
     * updateCourseIndexData.
     */
    private void getKeywordJson(){
        //get keywordJson from sharepreference
        String jsonKeyword = sp.getString("KeywordJsonStorage", EMPTY);
        Log.i("Keyword Json", jsonKeyword);
        JSONObject jsonObject1 = new JSONObject();
        if (jsonKeywordCurrentUpdateDate != jsonKeywordLastUpdateDate || jsonKeywordLastUpdateDate == 0 || jsonKeywordCurrentUpdateDate == 0 || jsonKeyword.equals("") || jsonKeyword == null) {
            String url = URLs.getAllBookmark();
            try {
                jsonObject1 = getJSON.doGet(url, Member.memberId, Member.token);
                if (jsonObject1 != null && jsonObject1.length() > 0) {
                    sp = getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
                    spe = sp.edit();
                    // The keyword stamp is the tag value from the authorization reply, saved next
                    // to the JSON.
                    spe.putLong("KeywordLastUpdate", jsonKeywordCurrentUpdateDate);
                    spe.putString("KeywordJsonStorage", jsonObject1.toString());
                    spe.commit();
                    putJsontoAllTag(jsonObject1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (jsonObject1.length() == 0) {
            try {
                JSONObject json_object1 = new JSONObject(jsonKeyword);
                putJsontoAllTag(json_object1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads course like counts with the same stamp rule and fallback, then writes them into
     * Course.fullCourseListArray. It must run after that map is built, which courseRunnable
     * ensures by calling it last.
     */
    private void getLikeJson(){
        //get LikeJson from sharepreference
        String jsonLike = sp.getString("LikeJsonStorage", EMPTY);
        JSONObject jsonObject1 = new JSONObject();
        if (jsonLikeCurrentUpdateDate != jsonLikeLastUpdateDate || jsonLikeLastUpdateDate == 0 || jsonLikeCurrentUpdateDate == 0 || jsonLike.equals("") || jsonLike == null) {
            String url = URLs.getLikeCount();
            try {
                jsonObject1 = getJSON.doGet(url, Member.memberId, Member.token);
                if (jsonObject1 != null && jsonObject1.length() > 0) {
                    sp = getSharedPreferences("ValriLio",Context.MODE_PRIVATE);
                    spe = sp.edit();
                    spe.putLong("LikeLastUpdate", jsonLikeCurrentUpdateDate);
                    spe.putString("LikeJsonStorage", jsonObject1.toString());
                    spe.commit();
                    putJsontoCourseCountLike(jsonObject1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With no download, the cached counts are applied. An empty cache string makes the
        // JSONObject constructor throw, and the exception is only logged.
        if (jsonObject1.length() == 0) {
            try {
                JSONObject json_object1 = new JSONObject(jsonLike);
                putJsontoCourseCountLike(json_object1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
