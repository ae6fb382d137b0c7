/*
 * Stores a confirmation code and username in static fields, empty by default.
 */
package valrilio.horizons.objects;

public class ForgetPassword {
	public static String confirmCode = "";
	public static String username = "";
	
	
	public ForgetPassword() {
	}

}
