package valrilio.horizons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
public class AccountTest extends AccountRun {

	/** The showing dialog holding this view. */
	static Dialog showing(int viewId) {
		// The list holds every dialog ever shown, so only a showing one counts; the first match
		// wins.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(viewId) != null) return d;
		}
		return null;
	}

	/** Whether a loading dialog is up. */
	static boolean spinning() {
		// A spinner is found by its "Loading" text on any showing dialog.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			ArrayList<View> found = new ArrayList<View>();
			if (d.isShowing()) d.getWindow().getDecorView().findViewsWithText(found, "Loading", View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) return true;
		}
		return false;
	}

	/** Runs on the thread the view's window belongs to, as input there would: the app builds some dialogs on its worker. */
	static void onItsThread(View v, final Runnable r) throws Exception {
		Handler h = v.getHandler();
		// A view with no window has no handler yet; it and main-thread views run directly.
		if (h == null || h.getLooper() == Looper.getMainLooper()) {
			r.run();
			return;
		}
		// Otherwise the action is posted to the worker's looper. A 10 s timeout fails the test
		// rather than hanging it.
		final CountDownLatch done = new CountDownLatch(1);
		h.post(new Runnable() {
			public void run() {
				r.run();
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	static void type(Object in, int id, final String text) throws Exception {
		// in must be an Activity or a Dialog; any other object fails the cast.
		final View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((Dialog) in).findViewById(id);
		onItsThread(v, new Runnable() {
			public void run() {
				((EditText) v).setText(text);
			}
		});
	}

	/** Taps a view of the showing dialog holding it, then lets the worker answer. */
	static void tap(int viewId, long wait) throws Exception {
		// With no showing dialog holding the view, showing() returns null and this throws.
		final View v = showing(viewId).findViewById(viewId);
		onItsThread(v, new Runnable() {
			public void run() {
				v.performClick();
			}
		});
		AppRun.settle(wait);
	}

	/** The code in the last mail the stand-in sent to this address. */
	static String mailedCode(HorizonsServer server, String to) {
		// Keeps only digits, so "Your code: 4821" gives "4821"; any other digit in the mail would
		// join the code.
		return server.mail.get(to).replaceAll("\\D", "");
	}

	/** The login's started activity is home; returns it built, with the page it opened on. */
	static IndexActivity home(LoginActivity login) throws Exception {
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
		// visible() lays the views out so their texts and children can be read.
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().visible().get();
		AppRun.settle(3000);
		return index;
	}

	/** On the MangoApps page AuthActivity shows, the user signs in as this account (or cancels); returns where the page sends the browser. */
	static String mangoPage(AuthActivity auth, String account) throws Exception {
		String page = shadowOf((WebView) auth.findViewById(R.id.mangoWebview)).getLastLoadedUrl();
		// A null account presses Cancel instead of choosing an account.
		HttpURLConnection form = (HttpURLConnection) new URL(page + (account == null ? "&deny=Cancel" : "&account=" + account)).openConnection();
		// Redirects are not followed so the Location, the link back into the app, can be handed
		// over by hand.
		form.setInstanceFollowRedirects(false);
		assertEquals(302, form.getResponseCode());
		return form.getHeaderField("Location");
	}

	/** Taps the chooser's MangoApps button and goes through the sign-in page; AuthActivity's result goes back to the login. */
	static void mangoLogin(LoginActivity login, String account) throws Exception {
		login.findViewById(R.id.tv_mango).performClick();
		// The start for a result is also recorded as a plain start. It is drained so home() reads
		// the next start, not this one.
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		shadowOf(login).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(), started.intent.getComponent().getClassName());
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, started.intent).setup().get();
		WebView web = (WebView) auth.findViewById(R.id.mangoWebview);
		// true means the client took over the link; AuthActivity must then finish with its result.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, mangoPage(auth, account)));
		assertTrue(auth.isFinishing());
		// Robolectric does not pass results between activities, so the result is handed to the
		// login here.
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
		// Only the sign-in page is needed here; its redirect is opened as an outside link below.
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
		// The redirect opened from outside the app reaches LoginActivity through the manifest
		Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(mangoPage(auth, "alice.chan")));
		assertEquals(LoginActivity.class.getName(), first.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, redirect).setup().visible().get();
		AppRun.settle(2000);
		// A pending link makes the login ask for an employee login.
		assertEquals(login.getString(R.string.mango_app_mapping_desc), ((TextView) login.findViewById(R.id.tv_info)).getText().toString());
		AppRun.shot(login.getWindow(), "mango_mapping.png");

		login.findViewById(R.id.usernamelogin).performClick();
		type(login, R.id.login_username_input, "alice");
		type(login, R.id.login_password_input, "wrong");
		login.findViewById(R.id.login_login_button).performClick();
		AppRun.settle(2000);
		// After a failed login the account must still be unlinked.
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

	/** Opens the sign-up form, types the address and password and taps Register. */
	static void register(LoginActivity login, String email, String password) throws Exception {
		login.findViewById(R.id.signup).performClick();
		type(login, R.id.pub_reg_email, email);
		type(login, R.id.pub_reg_password, password);
		login.findViewById(R.id.pubRegister).performClick();
		AppRun.settle(1500);
	}

	@Test
	public void publicRegistrationConfirmedWithMailedCode() throws Exception {
		HorizonsServer server = AppRun.server();
		LoginActivity login = AppRun.launch();
		// alice's address is taken, so registration stops at the toast.
		register(login, "alice@example.com", "carol789");
		assertEquals("This e-mail address is already registered.", ShadowToast.getTextOfLatestToast());
		// S13: Back from the form shows the chooser alone
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, login.findViewById(R.id.public_reg).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_choose).getVisibility());

		register(login, "carol@example.com", "carol789");
		Dialog code = showing(R.id.verifyED);
		AppRun.shot(code.getWindow(), "register_code.png");
		type(code, R.id.verifyED, "wrong");
		tap(R.id.submit, 1500);
		// S9: a wrong code asks again, no spinner left
		assertFalse(spinning());
		type(showing(R.id.verifyED), R.id.verifyED, mailedCode(server, "carol@example.com"));
		tap(R.id.submit, 3000);
		// S8: the verify reply's session is the one saved
		home(login);
		assertEquals(11, PageControl.getCurrentPage());
		assertEquals("carol@example.com", server.members.get("24").email);
		// The saved token must be a live session of the new member 24.
		assertEquals(server.sessions.get(login.getSharedPreferences("ValriLio", 0).getString("token", "")).memberId, "24");
	}

	@Test
	public void pendingRegistrationResumesOnNextStartUnlessExpired() throws Exception {
		HorizonsServer server = AppRun.server();
		LoginActivity login = AppRun.launch();
		register(login, "dave@example.com", "dave789");
		// Cancelling the code dialog leaves the ticket stored for the next start.
		tap(R.id.cancel, 300);
		String ticket = login.getSharedPreferences("ValriLio", 0).getString("pubRegTicket", "");
		// Moves the issue time two days back, so the ticket reads as expired.
		server.registrations.get(ticket).issued -= 2 * 24 * 3600 * 1000L;

		// An expired ticket: the code is asked for but no longer taken
		login = AppRun.launch();
		type(showing(R.id.verifyED), R.id.verifyED, mailedCode(server, "dave@example.com"));
		tap(R.id.submit, 1500);
		assertNotNull(showing(R.id.verifyED));
		assertNull(server.members.get("24"));

		// A fresh issue time makes the same ticket good again.
		server.registrations.get(ticket).issued = System.currentTimeMillis();
		login = AppRun.launch();
		type(showing(R.id.verifyED), R.id.verifyED, mailedCode(server, "dave@example.com"));
		tap(R.id.submit, 3000);
		home(login);
		// The verified ticket becomes a session on the next start, then is dropped
		login = AppRun.launch();
		home(login);
		// The default "x" tells the cases apart: the key must hold "" and not be gone.
		assertEquals("", login.getSharedPreferences("ValriLio", 0).getString("pubRegTicket", "x"));
	}

	/** Types the login name on the login panel and taps "forgot password". */
	static LoginActivity forgot(String id) throws Exception {
		LoginActivity login = AppRun.launch();
		login.findViewById(R.id.usernamelogin).performClick();
		type(login, R.id.login_username_input, id);
		login.findViewById(R.id.login_forget_password).performClick();
		AppRun.settle(1500);
		return login;
	}

	@Test
	public void forgottenPasswordByMailedCode() throws Exception {
		HorizonsServer server = AppRun.server();
		LoginActivity login = forgot("alice");
		// alice is reset by a mailed code; bob, below, by a preset password.
		tap(R.id.emailSentConfirm, 1000);
		Dialog form = showing(R.id.confirmCode);
		AppRun.shot(form.getWindow(), "fgpw_code.png");
		type(form, R.id.confirmCode, "wrong");
		tap(R.id.submit, 1500);
		// S10: the toast, and no spinner left over
		assertEquals(login.getString(R.string.confirmcode_is_not_correct), ShadowToast.getTextOfLatestToast());
		assertFalse(spinning());

		login.findViewById(R.id.login_forget_password).performClick();
		AppRun.settle(1500);
		tap(R.id.emailSentConfirm, 300);
		type(showing(R.id.confirmCode), R.id.confirmCode, mailedCode(server, "alice@example.com"));
		tap(R.id.submit, 1500);
		Dialog reset = showing(R.id.newpassword1);
		type(reset, R.id.newpassword1, "alice777");
		// Mismatched entries show password_not_match inside the form.
		type(reset, R.id.newpassword2, "alice778");
		tap(R.id.confirmresetbtn, 300);
		assertEquals(login.getString(R.string.password_not_match), ((TextView) reset.findViewById(R.id.correctCodeText)).getText().toString());
		type(reset, R.id.newpassword1, "alice777");
		type(reset, R.id.newpassword2, "alice777");
		// a change that fails with the server down is not shown as made: the retry and the form stay
		server.stop();
		tap(R.id.confirmresetbtn, 1000);
		assertNull(showing(R.id.passwordset));
		assertNotNull(showing(R.id.reconnect));
		assertTrue(reset.isShowing());
		server.listen();
		// The connection-failure dialog is dismissed before the retry.
		tap(R.id.confirm_connection_fail, 300);
		tap(R.id.confirmresetbtn, 1000);
		assertEquals("alice777", server.members.get("17").password);
		// The same button, tapped again after the change, leads home.
		tap(R.id.confirmresetbtn, 3000);
		home(login);
	}

	@Test
	public void forgottenPasswordWithServerDownOffersOnlyARetry() throws Exception {
		HorizonsServer server = AppRun.server();
		LoginActivity login = AppRun.launch();
		login.findViewById(R.id.usernamelogin).performClick();
		type(login, R.id.login_username_input, "alice");
		// Cleared so the null check below sees only toasts from this tap.
		ShadowToast.reset();
		server.stop();
		login.findViewById(R.id.login_forget_password).performClick();
		AppRun.settle(1500);
		assertNull(ShadowToast.getTextOfLatestToast());
		// With the server down, neither a toast nor the login-name dialog shows.
		assertNull(showing(R.id.Loginnameforgot));
		server.listen();
		// The retry resends the request once the server is back.
		tap(R.id.reconnect, 1500);
		assertNotNull(showing(R.id.emailSentConfirm));
	}

	@Test
	public void forgottenPasswordResetToPreset() throws Exception {
		HorizonsServer server = AppRun.server();
		LoginActivity login = forgot("bob");
		Dialog preset = showing(R.id.edInt);
		AppRun.shot(preset.getWindow(), "fgpw_preset.png");
		// An empty preset is refused with a toast and no request.
		tap(R.id.submitInitial, 300);
		assertEquals(login.getString(R.string.please_enter_your_preset_password), ShadowToast.getTextOfLatestToast());
		type(preset, R.id.edInt, "start-00");
		tap(R.id.submitInitial, 1000);
		assertEquals(login.getString(R.string.wrong_preset_password), ShadowToast.getTextOfLatestToast());
		// start-23 is the preset the server then stores as member 23's password.
		type(preset, R.id.edInt, "start-23");
		tap(R.id.submitInitial, 1000);
		tap(R.id.confirmresetbtn, 300);
		assertEquals("start-23", server.members.get("23").password);
		type(login, R.id.login_password_input, "start-23");
		login.findViewById(R.id.login_login_button).performClick();
		AppRun.settle(3000);
		home(login);
	}
}
