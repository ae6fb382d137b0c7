/*
 * Static values with no methods: module and star counts, rank, GPA and version text, and the
 * camera capture Uri with its fixed request code. Code elsewhere reads and writes these values
 * directly.
 */
package valrilio.horizons.objects;

import android.net.Uri;

public class Profile {
	
	public static int finishedModuleCount = 0;
	
	public static int finishedModuleCount2 = 0;
	public static int selfRank = 0;
	public static int starCount = 0;
	public static String gpa = "";
	public static String thirtydaysres="";
	
	public static String version = "";
	public static String osVersion = "";
	
	public static Uri fileUri;
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	
	public static int progressBlock = 0;
	public static int progressStar = 0;
	
	
	public static int isbackfromactivity = 0;
	public static int activitycount = 0;
}
