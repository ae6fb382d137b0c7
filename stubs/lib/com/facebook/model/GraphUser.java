// Stands in for the Facebook Android SDK 3.x GraphUser: a Facebook user's profile.
package com.facebook.model;

import java.util.Map;

public interface GraphUser {
	String getId();

	String getUsername();

	Map<String, Object> asMap();
}
