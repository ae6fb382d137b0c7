/*
 * Keeps the latest exam score and message in static fields.
 */
package valrilio.horizons.objects;

public class ExamResult {

	public static int score = 0;
	public static String message = "";
	
	public ExamResult() {
	}
	
}
