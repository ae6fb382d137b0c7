package valrilio.horizons.objects;

/**
 * Display size in pixels, recorded by LoginActivity at start.
 */
public class Screen {

	/**
	 * Both stay 0 until LoginActivity records the size.
	 */
	public static int width = 0;
	public static int height = 0;
}
