/*
 * Shows a workshop's intro page and starts its exam. When the view is created, it applies the
 * saved app language to the resources and starts a background HandlerThread. It then fills the
 * title and subtitle from static Workshop fields and loads the intro page into a WebView. Tapping
 * start shows a loading dialog and posts startWorkshopExam to that thread, which calls the server
 * and reports back through mHandler messages. On the main thread, mHandler opens
 * WorkshopExamFragment, shows a toast, or opens a retry dialog that posts the same runnable again.
 */
package valrilio.horizons;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.URLs;
import valrilio.horizons.objects.Workshop;

// 工作坊說明頁面
public class WorkshopDetailFragment extends Fragment {

    /**
     * Loading dialog shared by the start button, the retry button and mHandler. Each of them
     * dismisses the previous dialog before replacing it, so only the newest one stays on screen.
     */
    private Dialog daloading;
    /**
     * Connection-failure dialog, rebuilt by noConnectionDialog on each failure.
     */
    private Dialog danoconnection;
    /**
     * Worker thread created in onCreateView. Its looper backs mThreadHandler, so posted network
     * runnables run off the main thread, one at a time, in the order they were posted.
     */
    private HandlerThread mThread;
    private Handler mThreadHandler;
    /**
     * Holds the last reply from the start-exam call. It begins as an empty object, so reading
     * "result" from it before any reply throws JSONException.
     */
    private JSONObject jsonObject1 = new JSONObject();
    private int folderId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 判斷語系狀態，並設定字串讀取檔案
        Resources resources = this.getResources();
        // Language code saved under "current_locale" in the "ValriLio" preferences. The empty
        // default matches no branch below, so it falls through to US English.
        SharedPreferences sp1 = getActivity().getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
        String currentLanguage = sp1.getString("current_locale", "");
        Log.i("locale", currentLanguage);
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // zh_TW and zh_CN must match exactly, while the other languages match by prefix, so
        // "th_TH" and "thai" both choose Thai. In the three-argument Locale, the second string is
        // the country and the third is the variant.
        if (currentLanguage.equals("zh_TW"))
            config.locale = Locale.TRADITIONAL_CHINESE;
        else if (currentLanguage.equals("zh_CN"))
            config.locale = Locale.SIMPLIFIED_CHINESE;
        else if (currentLanguage.startsWith("th"))
            config.locale = new Locale("th", "th", "TH");
        else if (currentLanguage.startsWith("ro"))
            config.locale = new Locale("ro", "ro", "RO");
        else if (currentLanguage.startsWith("es"))
            config.locale = new Locale("es", "es", "ES");
        else if (currentLanguage.startsWith("pt"))
            config.locale = new Locale("pt", "pt", "PT");
        else if (currentLanguage.startsWith("de"))
            config.locale = new Locale("de", "de", "DE");
        else if (currentLanguage.startsWith("fr"))
            config.locale = new Locale("fr", "fr", "FR");
        else if (currentLanguage.startsWith("it"))
            config.locale = new Locale("it", "it", "IT");
        else if (currentLanguage.startsWith("cs"))
            config.locale = new Locale("cs", "cs", "CS");
        else if (currentLanguage.startsWith("sk"))
            config.locale = new Locale("sk", "sk", "SK");
        else if (currentLanguage.startsWith("hu"))
            config.locale = new Locale("hu", "hu", "HU");
        else if (currentLanguage.startsWith("ru"))
            config.locale = new Locale("ru", "ru", "RU");
        else if (currentLanguage.startsWith("lt"))
            config.locale = new Locale("lt", "lt", "LT");
        else if (currentLanguage.startsWith("lv"))
            config.locale = new Locale("lv", "lv", "LV");
        else if (currentLanguage.startsWith("vi"))
            config.locale = new Locale("vi", "vi", "VI");
        else
            config.locale = Locale.US;
        // Writes the chosen locale into the shared Resources configuration. It runs before the
        // layout is inflated below, so strings read from then on in this screen follow it.
        resources.updateConfiguration(config, dm);

        // 建立子執行緒
        mThread = new HandlerThread("name");
        // getLooper on the next line waits for the started thread's looper. On a thread that was
        // never started it returns null, and the Handler could not be built.
        mThread.start(); // 創建完一定要開啟
        mThreadHandler = new Handler(mThread.getLooper());

        // Marks this screen as current in the shared PageControl state. The start path later
        // records it as the previous page as well.
        PageControl.setCurrentPage(PageControl.WORKSHOP_DETAIL);
        View view = inflater.inflate(R.layout.workshop_detail, container, false);

        ImageView leftMenuCall = (ImageView) view.findViewById(R.id.leftmenu_call);
        // The menu icon toggles IndexActivity's shared side view: it returns to the content if the
        // actions are shown, and opens the actions otherwise.
        leftMenuCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                if (IndexActivity.viewActionsContentView.isActionsShown()) {
                    IndexActivity.viewActionsContentView.showContent();
                } else {
                    IndexActivity.viewActionsContentView.showActions();
                }
            }
        });
        // Sets the swiping type of IndexActivity's content view to 0 while this screen is shown.
        IndexActivity.viewActionsContentView.setSwipingType(0);

        TextView workshop_title = (TextView) view.findViewById(R.id.ws_title);
        TextView workshop_sub = (TextView) view.findViewById(R.id.ws_subtitle);
        WebView workshop_detail = (WebView) view.findViewById(R.id.ws_detail);
        FrameLayout ws_start_FL = (FrameLayout) view.findViewById(R.id.ws_start_FL);
        FrameLayout ws_continue_FL = (FrameLayout) view.findViewById(R.id.ws_continues_FL);
        FrameLayout ws_restart_FL = (FrameLayout) view.findViewById(R.id.ws_restart_FL);
        Button ws_restart = (Button) view.findViewById(R.id.ws_restart);
        Button ws_continues = (Button) view.findViewById(R.id.ws_continues);
        Button ws_start = (Button) view.findViewById(R.id.ws_start);
        // 單次考試
        ws_restart_FL.setVisibility(View.GONE);
        Workshop.AllowRetake = 1;
        // The start container is hidden only when retakes are off and LastScore is neither null,
        // the text "null", nor empty. With AllowRetake set to 1 on the line above, the start
        // button stays visible.
        if (Workshop.AllowRetake == 0 && Workshop.LastScore != null && !Workshop.LastScore.equals("null")
                && !Workshop.LastScore.equals(""))
            ws_start_FL.setVisibility(View.GONE);
        workshop_title.setText(Workshop.workshopTitle);
        workshop_sub.setText(Workshop.workshopSub);
        // Workshop id goes in wid, member id in bi, token in bt and the raw saved language code in
        // lang. For example, wid 5, member 12 and language zh_TW give
        // "...?wid=5&bi=12&bt=<token>&lang=zh_TW".
        String resourceUrl_intro = Link.workshopintroUrl + "?wid=" + Workshop.wid + "&bi=" + valrilio.horizons.objects.Member.memberId + "&bt=" + valrilio.horizons.objects.Member.token + "&lang=" + currentLanguage;
        workshop_detail.getSettings().setPluginState(WebSettings.PluginState.ON);
        workshop_detail.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
        // YourWebClient keeps link navigation inside this WebView and hands mailto links to a mail
        // app.
        workshop_detail.setWebViewClient(new YourWebClient());
        // A transparent background lets the screen's layout show behind the page.
        workshop_detail.setBackgroundColor(Color.TRANSPARENT);
        workshop_detail.loadUrl(resourceUrl_intro);

        // Start button: it shows a blocking loading dialog, then runs the start-exam request off
        // the main thread.
        ws_start.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (daloading != null)
                    daloading.dismiss();
                daloading = new Dialog(getActivity());
                daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                daloading.setContentView(R.layout.loading);
                daloading.setCancelable(false);
                daloading.show();
                // The loading dialog cannot be cancelled. It stays until mHandler dismisses it
                // after the reply, or until noConnectionDialog replaces it.
                mThreadHandler.post(startWorkshopExam); // 子執行緒開啟開始考試api
            }
        });

        return view;
    }


    /**
     * Replaces the loading dialog and any earlier failure dialog with a dialog that cannot be
     * cancelled. Confirm only closes it and leaves the user on this screen. Reconnect shows a
     * fresh loading dialog and posts r again to the same worker, so the whole request is repeated.
     * It builds views, so it must run on the main thread; here it is called only from mHandler.
     */
    private void noConnectionDialog(final Runnable r) {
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
            public void onClick(View view) {
                if (danoconnection != null)
                    danoconnection.dismiss();
            }
        });
        Button reconnect = (Button) danoconnection.findViewById(R.id.reconnect);
        reconnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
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
                mThreadHandler.post(r); // 子執行緒呼叫runnable
            }
        });
        danoconnection.show();
    }


    // 子執行緒 開始考試
    private Runnable startWorkshopExam = new Runnable() {
        @Override
        public void run() {
            // Runs on the worker thread through mThreadHandler, so it touches no views. Every
            // outcome reaches the main thread as a message to mHandler.
            String path = null;
            try {
                path = URLs.postStartWsExamURL(valrilio.horizons.objects.Workshop.wid);
                // The response is kept in a field for the second step below. A failed call
                // returns before it and offers the retry dialog on the main thread.
                jsonObject1 = getJSON.postJSONObject(getJSON.httpClient, path, valrilio.horizons.objects.Member.param);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(NOCONNECTION);
                return;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(NOCONNECTION);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(NOCONNECTION);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(NOCONNECTION);
                return;
            }

            // A reply without a "result" key leaves this empty. That counts as FAILTOSTART below,
            // not as a connection error.
            String resultString = "";
            try {
                resultString = jsonObject1.getString("result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only the exact text "success" starts the exam. "Success" or "fail" both send
            // FAILTOSTART.
            if (resultString.equals("success")) {
                mHandler.sendEmptyMessage(STARTEXAM);
            } else { // 開始考試失敗
                mHandler.sendEmptyMessage(FAILTOSTART);
            }
        }
    };

    /**
     * Message codes shared by the runnable and mHandler. They only need to differ from each other.
     */
    private final int STARTEXAM = 999123; // 工作坊開始考試
    private final int CONTINUEEXAM = 999887; // 繼續考試
    private final int FAILTOSTART = 998997; // 開始考試失敗
    private final int NOCONNECTION = 998998; // 連線失敗

    // 內部類別 主執行緒
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler is bound to the looper of the thread that created this fragment, and
            // these cases show dialogs and run fragment transactions there.
            switch (msg.what) {

                case (STARTEXAM): { // 考試開始
                    if (daloading != null)
                        daloading.dismiss();
                    // Records this screen as the previous page. It then swaps the content
                    // container for WorkshopExamFragment with a slide animation and adds the swap
                    // to the back stack, so Back returns here.
                    PageControl.setPreviousPage(PageControl.WORKSHOP_DETAIL);
                    Fragment changeFragment = new WorkshopExamFragment();
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                    transaction.replace(R.id.content, changeFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
                }

                case (FAILTOSTART): { // 開始考試失敗
                    daloading.dismiss();
                    // Shows the localized network-error text and leaves the user on this screen,
                    // so they can tap start again.
                    Toast.makeText(getActivity().getBaseContext(), getActivity().getResources().getString(R.string.network_error_please_retry), Toast.LENGTH_SHORT).show();
                    break;
                }

                case (NOCONNECTION): { // 連線失敗
                    // Reconnect in this dialog posts startWorkshopExam again.
                    noConnectionDialog(startWorkshopExam);
                    break;
                }
            }
        }
    };


    /**
     * Routes links clicked in the intro page.
     */
    private class YourWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A mailto: URL opens the mail chooser, and the WebView does not load it. Every other
            // URL is loaded in this same WebView and reported as handled.
            if (url.startsWith("mailto:")) {

                sendEmail(url);
                return true;
            } else {
                view.loadUrl(url);
                return true;
            }
        }

        public void sendEmail(String url) {
            Intent mailer = new Intent(Intent.ACTION_SEND);
            mailer.setType("text/plain");
            // Keeps everything after the first colon. For example, "mailto:someone" gives
            // "someone", which becomes the only recipient.
            String emailString = url.substring(url.indexOf(":") + 1);
            mailer.putExtra(Intent.EXTRA_EMAIL, new String[]{emailString});
            mailer.putExtra(Intent.EXTRA_SUBJECT, "");
            mailer.putExtra(Intent.EXTRA_TEXT, "");
            // The chooser lets the user pick a mail app, with an empty subject and body already
            // filled in.
            getActivity().startActivity(Intent.createChooser(mailer, "Send mail..."));
        }

        public void onPageStarted(WebView view, String url) {
        }
    }

}
