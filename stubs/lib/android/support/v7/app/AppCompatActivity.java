// Stands in for appcompat-v7's AppCompatActivity: a support-v4 FragmentActivity with a Lifecycle (see
// android.arch.lifecycle.Lifecycle) whose observers are told when the activity is destroyed.
package android.support.v7.app;

import android.arch.lifecycle.Lifecycle;
import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
	private final Lifecycle lifecycle = new Lifecycle();

	public Lifecycle getLifecycle() {
		return lifecycle;
	}

	@Override
	protected void onDestroy() {
		lifecycle.dispatchDestroy();
		super.onDestroy();
	}
}
