/*
 * Checks that a login screen with no session shows the chooser first, and that tapping the
 * employee ID option swaps it for the username and password panel.
 */
package valrilio.horizons;

import static org.junit.Assert.assertEquals;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void noSessionShowsChooserAndEmployeeIdOpensLoginPanel() throws Exception {
		AppRun.server();
		// visible() attaches the window so the visibility assertions read laid-out views.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
		AppRun.settle(1500);
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_choose).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.username_login).getVisibility());

		login.findViewById(R.id.usernamelogin).performClick();
		AppRun.settle(500);
		assertEquals(View.GONE, login.findViewById(R.id.login_choose).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.username_login).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_username_input).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_password_input).getVisibility());
	}
}
