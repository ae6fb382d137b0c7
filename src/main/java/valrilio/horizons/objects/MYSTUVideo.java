package valrilio.horizons.objects;

/**
 * Holds the video currently selected, shared app-wide through a static field.
 */
public class MYSTUVideo 
{
	public static String currentVideo = ""; //initial value is the empty
}
