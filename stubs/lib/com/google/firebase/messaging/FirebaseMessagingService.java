// Stands in for Firebase Cloud Messaging's FirebaseMessagingService. There is no push service in this build: the
// service is a plain android.app.Service that no client binds to, and no message or token is ever delivered to it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Called with each push message that arrives; none arrive here. */
	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	/** Called when the push service hands out a new token; none is handed out here. */
	public void onNewToken(String token) {
	}
}
