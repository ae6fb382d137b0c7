// Stands in for the Facebook Android SDK 3.x TokenCachingStrategy: only the type of Session.restoreSession's
// second parameter (the app passes null); nothing caches tokens in this build.
package com.facebook;

public abstract class TokenCachingStrategy {
}
