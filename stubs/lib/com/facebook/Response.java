// Stands in for the Facebook Android SDK 3.x Response: the reply handed to a Request callback (nothing is read
// from it).
package com.facebook;

public class Response {
}
