/*
 * Holds the app's version name and code as process-wide static values.
 */
package valrilio.horizons.objects;

public class AppVersion{
	public static String versionName = "";
	public static int versionCode = 0;
}
