/*
 * Two shared static link strings, full and current, start empty.
 */
package valrilio.horizons.objects;

public class youku {
	public static String fullYoukuLink = "";	
	public static String currentYoukuLink = "";
}
