package valrilio.horizons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: the stand-in server, then LoginActivity under Robolectric; its screen goes to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		AppRun.server();
		// The activity is made visible so its window is laid out and drawn for the screenshot.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
		// The long settle lets the page's startup requests answer first.
		AppRun.settle(3000);
		AppRun.shot(login.getWindow(), "start.png");
	}
}
