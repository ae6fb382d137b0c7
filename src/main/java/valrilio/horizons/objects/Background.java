/*
 * Supplies drawable resource ids for the main and login backgrounds.
 */
package valrilio.horizons.objects;

import valrilio.horizons.R;

public class Background {

	public static int bgId;
	public static int bgId_login;

	
	
	static{
		bgId = R.drawable.bg_main;
		bgId_login = R.drawable.bg_login;
	}
}
