// Stands in for android.arch.lifecycle.LifecycleObserver (Android Architecture Components): an object that
// follows its owner's lifecycle. Here it is told one event: that its owner is destroyed.
package android.arch.lifecycle;

public interface LifecycleObserver {
	/**
	 * The library's LifecycleObserver declares no methods; events reach annotated methods instead.
	 */
	void onDestroy();
}
