package valrilio.horizons.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

	/**
	 * The app's versionName from its package, or "" if it cannot be read.
	 */
	public static String getVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// versionName may be null, so callers always get a string and never null.
			return (version == null) ? "" : version;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is logged and read as an empty version; it never throws to the
			// caller.
			e.printStackTrace();
			return "";
		}
	}
}
