package valrilio.horizons;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.FileOutputStream;
import standin.HorizonsServer;

/** Runs the app the way a user does: the stand-in server behind it, the main looper idled while the workers answer. */
public class AppRun {

	/** A fresh seed on the one server of this JVM, which functions.Link reads through "horizons.server". */
	public static HorizonsServer server() throws Exception {
		HorizonsServer server = HorizonsServer.start();
		System.setProperty("horizons.server", server.url());
		return server;
	}

	/** Idles the main looper for the given time, so the app's worker threads can answer. */
	public static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes the activity's window to a PNG under target/. */
	public static void shot(Activity activity, String name) throws Exception {
		View v = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream("target/" + name);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
