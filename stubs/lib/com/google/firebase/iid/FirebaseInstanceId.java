// Stands in for Firebase's FirebaseInstanceId. There is no push service in this build, so asking for the
// instance id gives a task that has failed.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		// Always fails; Firebase would give this instance's token.
		return new Task<InstanceIdResult>(null, new IllegalStateException("no push service in this build"));
	}
}
