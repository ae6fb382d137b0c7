// Stands in for android.arch.lifecycle.Lifecycle (Android Architecture Components): the lifecycle of one owner
// (the stand-in AppCompatActivity), which tells its observers when the owner is destroyed.
package android.arch.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class Lifecycle {
	private final List<LifecycleObserver> observers = new ArrayList<LifecycleObserver>();

	public void addObserver(LifecycleObserver observer) {
		observers.add(observer);
	}

	/** Called by the owner when it is destroyed; the observers are told and let go. */
	public void dispatchDestroy() {
		for (LifecycleObserver observer : new ArrayList<LifecycleObserver>(observers)) {
			observer.onDestroy();
		}
		observers.clear();
	}
}
