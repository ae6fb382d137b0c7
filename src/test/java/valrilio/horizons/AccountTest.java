package valrilio.horizons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.HorizonsServer;
import valrilio.horizons.mango.AuthActivity;
import valrilio.horizons.objects.PageControl;

/** The account jobs on the login screen: MangoApps login and linking (J04, J05), registration (J06), forgotten password (J07). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountTest {

	/** The showing dialog holding this view. */
	static Dialog showing(int viewId) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(viewId) != null) return d;
		}
		return null;
	}

	static void type(Object in, int id, String text) {
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((Dialog) in).findViewById(id);
		((EditText) v).setText(text);
	}

	/** Taps a view of the showing dialog holding it, then lets the worker answer. */
	static void tap(int viewId, long wait) throws Exception {
		showing(viewId).findViewById(viewId).performClick();
		AppRun.settle(wait);
	}

	/** The code in the last mail the stand-in sent to this address. */
	static String mailedCode(HorizonsServer server, String to) {
		return server.mail.get(to).replaceAll("\\D", "");
	}

	/** The login's started activity is home; returns it built, with the page it opened on. */
	static IndexActivity home(LoginActivity login) throws Exception {
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().visible().get();
		AppRun.settle(3000);
		return index;
	}

	/** On the MangoApps page AuthActivity shows, the user signs in as this account (or cancels); returns where the page sends the browser. */
	static String mangoPage(AuthActivity auth, String account) throws Exception {
		String page = shadowOf((WebView) auth.findViewById(R.id.mangoWebview)).getLastLoadedUrl();
		HttpURLConnection form = (HttpURLConnection) new URL(page + (account == null ? "&deny=Cancel" : "&account=" + account)).openConnection();
		form.setInstanceFollowRedirects(false);
		assertEquals(302, form.getResponseCode());
		return form.getHeaderField("Location");
	}

	/** Taps the chooser's MangoApps button and goes through the sign-in page; AuthActivity's result goes back to the login. */
	static void mangoLogin(LoginActivity login, String account) throws Exception {
		login.findViewById(R.id.tv_mango).performClick();
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		shadowOf(login).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(), started.intent.getComponent().getClassName());
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, started.intent).setup().get();
		WebView web = (WebView) auth.findViewById(R.id.mangoWebview);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, mangoPage(auth, account)));
		assertTrue(auth.isFinishing());
		shadowOf(login).receiveResult(started.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		AppRun.settle(3000);
	}

	@Test
	public void mangoAppsSignInLogsLinkedMemberIn() throws Exception {
		AppRun.server();
		LoginActivity login = AppRun.launch();
		// Cancel on the sign-in page: nothing happens
		mangoLogin(login, null);
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_choose).getVisibility());

		mangoLogin(login, "bob.lee");
		home(login);
		assertEquals("23", login.getSharedPreferences("ValriLio", 0).getString("memberId", ""));
	}

	@Test
	public void mangoAppsRedirectLinksAccountAfterEmployeeLogin() throws Exception {
		HorizonsServer server = AppRun.server();
		LoginActivity first = AppRun.launch();
		first.findViewById(R.id.tv_mango).performClick();
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
		// The redirect opened from outside the app reaches LoginActivity through the manifest
		Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(mangoPage(auth, "alice.chan")));
		assertEquals(LoginActivity.class.getName(), first.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, redirect).setup().visible().get();
		AppRun.settle(2000);
		assertEquals(login.getString(R.string.mango_app_mapping_desc), ((TextView) login.findViewById(R.id.tv_info)).getText().toString());
		AppRun.shot(login.getWindow(), "mango_mapping.png");

		login.findViewById(R.id.usernamelogin).performClick();
		type(login, R.id.login_username_input, "alice");
		type(login, R.id.login_password_input, "wrong");
		login.findViewById(R.id.login_login_button).performClick();
		AppRun.settle(2000);
		tap(R.id.confirm_login_fail, 300);
		assertNull(server.members.get("17").mangoappsId);
		type(login, R.id.login_password_input, "alice123");
		login.findViewById(R.id.login_login_button).performClick();
		AppRun.settle(3000);
		home(login);
		assertEquals("alice.chan", server.members.get("17").mangoappsId);

		// A code is good once: the same redirect again is a failed login
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class, redirect).setup().visible().get();
		AppRun.settle(2000);
		assertNotNull(showing(R.id.confirm_login_fail));
		assertNull(shadowOf(again).getNextStartedActivity());
	}
}
