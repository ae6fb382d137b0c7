package valrilio.horizons;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import java.io.FileOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.HorizonsServer;

/** Runs the app the way a user does: the stand-in server behind it, the main looper idled while the workers answer. */
public class AppRun {

	/** A fresh seed on the one server of this JVM, which functions.Link reads through "horizons.server". */
	public static HorizonsServer server() throws Exception {
		HorizonsServer server = HorizonsServer.start();
		// Set before any launch, so the app's first request already goes to this server.
		System.setProperty("horizons.server", server.url());
		return server;
	}

	/** Idles the main looper for the given time, so the app's worker threads can answer. */
	public static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// A single idle would miss replies that workers post later. This idles every 20 ms until
		// the time is up, and the last idle runs what came in during the final sleep.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new launch; started activities are recorded app-wide, so earlier launches' starts are dropped. */
	public static LoginActivity launch() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
		// Lets the login's startup requests answer before the test acts.
		settle(1500);
		return login;
	}

	/** Opens the login panel, types the employee id and password and taps login. */
	public static LoginActivity login(String id, String password) throws Exception {
		LoginActivity login = launch();
		login.findViewById(R.id.usernamelogin).performClick();
		((EditText) login.findViewById(R.id.login_username_input)).setText(id);
		((EditText) login.findViewById(R.id.login_password_input)).setText(password);
		login.findViewById(R.id.login_login_button).performClick();
		settle(4000);
		return login;
	}

	/** Logs in as alice and starts home from the login's next started intent. */
	public static ActivityController<IndexActivity> home() throws Exception {
		LoginActivity login = login("alice", "alice123");
		ActivityController<IndexActivity> home = Robolectric.buildActivity(IndexActivity.class, shadowOf(login).getNextStartedActivity());
		home.setup().visible();
		settle(4000);
		return home;
	}

	/** Writes a window (an activity's or a dialog's) to a PNG under target/. */
	public static void shot(Window window, String name) throws Exception {
		View v = window.getDecorView();
		// The decor view must be laid out already; a zero width or height makes createBitmap
		// throw.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// target/ must exist; a file of the same name is overwritten.
		FileOutputStream out = new FileOutputStream("target/" + name);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
