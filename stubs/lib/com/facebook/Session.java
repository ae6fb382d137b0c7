// Stands in for the Facebook Android SDK 3.x Session. There is no Facebook sign-in in this build: a session is
// created but never opens, holds no access token, and a request to open it fails at once.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static Session activeSession;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** No session is ever saved here, so there is none to restore. */
	public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy,
			StatusCallback callback, Bundle bundle) {
		return null;
	}

	public SessionState getState() {
		return state;
	}

	/** There is no Facebook to ask: the login fails, and the callbacks are told so. */
	public void openForRead(OpenRequest request) {
		if (request.callback != null) {
			addCallback(request.callback);
		}
		// The SDK would start a login here; this stub fails at once, telling the callbacks
		// synchronously.
		setState(SessionState.CLOSED_LOGIN_FAILED, new UnsupportedOperationException("Facebook sign-in is not available"));
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** A session never opens in this build. */
	public boolean isOpened() {
		return false;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	/** Only an opened session has a token. */
	public String getAccessToken() {
		return null;
	}

	public void closeAndClearTokenInformation() {
		setState(SessionState.CLOSED, null);
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, exception);
		}
	}
}
