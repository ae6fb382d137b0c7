package valrilio.horizons.functions;

import java.io.File;

/**
 * Every server address and the local cache path. All URLs grow from one root, the system property
 * "horizons.server" (default http://127.0.0.1:8080/), read once when this class is first used.
 */
public class Link {

	/**
	 * Read once when the class loads; setting the property later does not change these constants.
	 */
	private static final String root = System.getProperty("horizons.server", "http://127.0.0.1:8080/");

	public static final String URLDomain = root.endsWith("/") ? root : root + "/";
	public static final String URLhead = URLDomain + "api/";
	public static final String URLheadREST = URLDomain + "rest/";
	public static final String URLResources = URLDomain + "resources/";

	public static final boolean isgoogleversion = true;

	/**
	 * Local cache folder (audio, profile pictures). No Context is at hand here, so it lives under
	 * java.io.tmpdir, which on Android is the app's own cache folder. It is created here because
	 * callers only mkdir the last level below it.
	 */
	public static String cacheFile = new File(System.getProperty("java.io.tmpdir"), "horizons").getPath();

	static {
		// Runs once per process. An existing folder makes mkdirs return false, which is ignored.
		new File(cacheFile).mkdirs();
	}

	/**
	 * Comment imgUrl values are used as they come, so the prefix is empty.
	 */
	public static final String getProfilePicPrefix = "";

	public static final String serviceInfoUrl = URLDomain + "pages/serviceInfo";
	public static final String workshopintroUrl = URLDomain + "pages/workshopintro";
	public static final String privacy = URLDomain + "pages/privacy";
	public static final String rulesandtreaty = URLDomain + "pages/rulesandtreaty";
	public static final String terms = URLDomain + "pages/terms";
	public static final String contactus = URLDomain + "pages/contactus";
	// The caller appends the locale code, e.g. ".../pages/notice/en_US".
	public static final String notice = URLDomain + "pages/notice/";
	// MangoApps sign-in page for mango.AuthActivity, which watches for its redirect_uri.
	public static final String mangoAuthUrl = URLDomain + "mango/authorize?redirect_uri=" + URLDomain + "mango/redirect";

	public static String getProfilePicURL(String memberId) {
		return URLDomain + "profilepic/" + memberId + ".jpg";
	}

	/**
	 * An absolute imgUrl is used as it is; anything else falls back to the member's own picture.
	 */
	public static String getProfilePicURL(String memberId, String imgUrl) {
		// The "http" prefix also covers "https". A null or relative imgUrl gives, for member 42,
		// URLDomain + "profilepic/42.jpg".
		if (imgUrl != null && imgUrl.startsWith("http")) {
			return imgUrl;
		}
		return getProfilePicURL(memberId);
	}

	public static String getModulePicURL(String filename) {
		return URLResources + "module/" + filename;
	}

	public static String getVideoImageURL(String youtubeId) {
		return "https://img.youtube.com/vi/" + youtubeId + "/0.jpg";
	}
}
