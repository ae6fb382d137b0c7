package valrilio.horizons.functions;

/**
 * Colour of a module score, as a string for Color.parseColor.
 */
public class ColorManager {

	/**
	 * Below 0 (never tried) grey, exam score under 3 (failed) red, 3 to 5 (passed) green,
	 * 6 (reading module read) blue.
	 */
	public static String getResultColor(double score) {
		// The bands are half-open: 2.9 is red, 3 and 5.9 are green, and 6 or more is blue.
		if (score < 0) {
			return "#9e9e9e";
		} else if (score < 3) {
			return "#e66c6b";
		} else if (score < 6) {
			return "#67a387";
		} else {
			return "#4a90c2";
		}
	}
}
