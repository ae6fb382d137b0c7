/*
 * Robolectric tests of the login screen against the local test server: logging in, failed logins,
 * a saved session, logout of one token, a forced update and the screen's labels. `assertHome`
 * builds the IndexActivity that a login started and reads the home list through the recursive
 * `texts` walk. `showing` picks the visible dialog that holds a given view, and `logout` posts to
 * the server directly, outside the app.
 */
package valrilio.horizons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import standin.HorizonsServer;
import valrilio.horizons.functions.Link;

/** Login, saved session, forced update and the login screen's labels (J01, J02, J03, J42). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SessionTest {

	/** Builds the activity the login started and checks it shows the seed's home folders. */
	private static void assertHome(LoginActivity login, String png) throws Exception {
		// A successful login must start IndexActivity.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().visible().get();
		// The 4000 ms settle gives the home list time to load from the server.
		AppRun.settle(4000);
		// A screenshot is taken only when a file name is given, and the saved-session test passes
		// null.
		if (png != null) AppRun.shot(index.getWindow(), png);
		String shown = texts(index.findViewById(R.id.indexListView));
		assertTrue(shown, shown.contains("Safety academy") && shown.contains("Reading room"));
	}

	private static String texts(View v) {
		// Each TextView adds its text followed by "|". A group holding TextViews "A" and "B" gives
		// "A|B|", depth first.
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		String s = "";
		// The ViewGroup check comes before the cast, so any other view adds nothing.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** The showing dialog holding this view; the worker may build it before the loading dialog is up. */
	private static Dialog showing(int viewId) {
		// `getShownDialogs` also returns dialogs that were already dismissed, and the latest one
		// may be the loading dialog. Filtering on `isShowing` and on the view finds the right one.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(viewId) != null) return d;
		}
		// Null when no showing dialog has the view, which callers then assert on.
		return null;
	}

	/** Logs a session out on the server, sent as the app's logout sends it. */
	private static String logout(String token) throws Exception {
		// `setDoOutput` makes this a POST to the logout endpoint.
		HttpURLConnection c = (HttpURLConnection) new URL(Link.URLhead + "logout").openConnection();
		c.setDoOutput(true);
		// A form body with bi, the member id 17, and bt, the token to end.
		c.getOutputStream().write(("bi=17&bt=" + token).getBytes("UTF-8"));
		// The tests only check that the reply contains "success".
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void employeeIdLoginOpensHomeList() throws Exception {
		AppRun.server();
		assertHome(AppRun.login("alice", "alice123"), "home.png");
	}

	@Test
	public void wrongPasswordOrEmptyFieldsShowLoginFailDialog() throws Exception {
		AppRun.server();
		LoginActivity login = AppRun.login("alice", "wrong");
		Dialog fail = showing(R.id.confirm_login_fail);
		assertNotNull(fail);
		AppRun.shot(fail.getWindow(), "login_fail.png");
		// The dialog's own button dismisses it.
		fail.findViewById(R.id.confirm_login_fail).performClick();
		AppRun.settle(500);
		assertFalse(fail.isShowing());
		// No local check: empty fields go to the server, which refuses them the same way.
		((EditText) login.findViewById(R.id.login_username_input)).setText("");
		((EditText) login.findViewById(R.id.login_password_input)).setText("");
		// The login is clicked with both fields empty.
		login.findViewById(R.id.login_login_button).performClick();
		AppRun.settle(3000);
		assertNotNull(showing(R.id.confirm_login_fail));
		// A refused login starts no activity.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void savedSessionResumesToHomeList() throws Exception {
		AppRun.server();
		AppRun.login("alice", "alice123");
		// With a token saved, launching skips the login form and goes straight to home.
		assertHome(AppRun.launch(), null);
	}

	@Test
	public void tokenStaysValidUntilLogoutSendsIt() throws Exception {
		HorizonsServer server = AppRun.server();
		AppRun.login("alice", "alice123");
		// The token the login stored in the ValriLio preferences.
		String token = RuntimeEnvironment.getApplication().getSharedPreferences("ValriLio", 0).getString("token", "");
		// Another session of the same member ending leaves this one valid.
		assertTrue(logout(server.open("17", "")).contains("success"));
		// The saved token still opens the next screen after the other session ended.
		assertNotNull(shadowOf(AppRun.launch()).getNextStartedActivity());
		assertTrue(logout(token).contains("success"));
		LoginActivity login = AppRun.launch();
		// Once its own token is logged out, the launch stays on the login screen and shows the
		// choice view with no dialog up.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_choose).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void forcedUpdateBlocksAndOpensStore() throws Exception {
		// With a minimum version of 9.0 on the server, the launch shows the update dialog.
		AppRun.server().minVersion = "9.0";
		LoginActivity login = AppRun.launch();
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(update.isShowing());
		// The dialog cannot be cancelled, so the only way on is its button.
		assertFalse(shadowOf(update).isCancelable());
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(500);
		Intent store = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Either a market: link or the Play web address is accepted.
		assertTrue(store.getDataString(), store.getDataString().matches("(market://|https://play\\.google\\.com/).*"));
	}

	@Test
	public void loginScreenShowsVersionAndServiceInfo() throws Exception {
		AppRun.server();
		LoginActivity login = AppRun.launch();
		assertEquals("ASW 1.0", ((TextView) login.findViewById(R.id.tv_version)).getText().toString());
		assertEquals(Link.serviceInfoUrl, shadowOf((WebView) login.findViewById(R.id.wvinfo)).getLastLoadedUrl());
		// The URL the info web view loaded is also checked to be served as HTML with status 200.
		HttpURLConnection page = (HttpURLConnection) new URL(Link.serviceInfoUrl).openConnection();
		assertEquals(200, page.getResponseCode());
		assertTrue(page.getContentType().startsWith("text/html"));
		assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("<html"));
	}
}
