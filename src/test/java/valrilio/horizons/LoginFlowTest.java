package valrilio.horizons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginFlowTest {

	@Test
	public void employeeIdLoginOpensHomeList() throws Exception {
		AppRun.server();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
		AppRun.settle(1500);
		login.findViewById(R.id.usernamelogin).performClick();
		((EditText) login.findViewById(R.id.login_username_input)).setText("alice");
		((EditText) login.findViewById(R.id.login_password_input)).setText("alice123");
		login.findViewById(R.id.login_login_button).performClick();
		AppRun.settle(4000);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertNotNull(next);
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().visible().get();
		AppRun.settle(4000);
		AppRun.shot(index, "home.png");
		ListView list = (ListView) index.findViewById(R.id.indexListView);
		assertTrue(list.getAdapter().getCount() > 1);
	}
}
