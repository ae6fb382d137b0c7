// Stands in for the Facebook Android SDK 3.x Request (the "me" profile request). No profile can be fetched in
// this build: the callback is told of no user.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
		// Called at once with a null user, not asynchronously with a fetched profile as in the
		// SDK.
		callback.onCompleted(null, new Response());
	}
}
