// Stands in for Firebase Cloud Messaging's RemoteMessage: the sender, the data entries and the optional
// notification part of one push message.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	public static class Notification {
		private final String body;

		Notification(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}
	}

	private final String from;
	private final Map<String, String> data;
	private final Notification notification;

	/** A message from "from" with these data entries; a null body means it has no notification part. */
	public RemoteMessage(String from, Map<String, String> data, String notificationBody) {
		this.from = from;
		this.data = new HashMap<String, String>(data);
		this.notification = notificationBody == null ? null : new Notification(notificationBody);
	}

	public String getFrom() {
		return from;
	}

	public Map<String, String> getData() {
		return data;
	}

	public Notification getNotification() {
		return notification;
	}
}
