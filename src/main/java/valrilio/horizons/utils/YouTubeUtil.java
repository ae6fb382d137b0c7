package valrilio.horizons.utils;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeUtil {

	/**
	 * The video the YouTube player screens play.
	 */
	public static String currentYoutubeId = "";

	/**
	 * The id is six or more letters, digits, '_' or '-' after a known link prefix;
	 * "youtu.be/abc123" gives "abc123".
	 */
	private static final Pattern ID_PATTERN =
			Pattern.compile("(?:[?&]v=|youtu\\.be/|/embed/|/v/|/shorts/)([A-Za-z0-9_-]{6,})");

	/**
	 * Video id from a "watch?v=", "youtu.be/", "embed/" link, or the text itself when it is a bare
	 * id. The context is not needed to read the link.
	 */
	public static String getYoutubeID(String url, Context context) {
		if (url == null) {
			return "";
		}
		Matcher m = ID_PATTERN.matcher(url);
		if (m.find()) {
			return m.group(1);
		}
		// No link form matched, so the trimmed text is taken as the id as it stands.
		return url.trim();
	}
}
