package valrilio.horizons.objects;

/**
 * Background resource ids, assigned once when the class loads and reassignable at runtime.
 */
public class Background {

	public static int bgId;
	public static int bgId_login;

	
	
	static{
		bgId = 2131099784;
		bgId_login = 2131099785;
	}
}
