package valrilio.horizons;

import android.graphics.Bitmap;
import org.junit.After;
import org.junit.Before;
import valrilio.horizons.objects.PageControl;

/** What each account test starts and ends with. */
public abstract class AccountRun {

	/** The native graphics library loads on first use; a first use on an app worker aborts the JVM ("Class not found: java/nio/FloatBuffer"). */
	@Before
	public void graphicsFirstOnThisThread() {
		// A 1x1 bitmap forces the library to load here, on the test thread, before any app worker
		// draws.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	}

	/** A registration or a settings visit leaves the page at 11; a new process starts on home. */
	@After
	public void endProcess() {
		PageControl.setCurrentPage(0);
	}
}
