/*
 * Keeps the signed-in member's profile, badge scores, social login data and course collections in
 * static fields shared across the whole process. The six set methods accept a possibly null
 * Double, round it to the nearest int and store it in the matching int field, leaving the old
 * value in place on null. The two ToJson methods turn fbfdList or gpfdList into a JSON array
 * string with Gson and log it, so the Json fields stay null until those lists are converted.
 */
package valrilio.horizons.objects;

import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class TmpMember {

	public static String LoginType;
	
	public static final String GOOGLE_PLUS = "google_plus";
	public static final String FACEBOOK = "facebook";
	public static final String USERNAME = "username";
	
	/**
	 * These Double fields are never written by the set methods below, which store into the int
	 * fields of similar names instead.
	 */
	public static Double dperfectionist = 0.0;
	public static Double dachiever = 0.0;
	public static Double dexplorer = 0.0;
	public static Double defficient = 0.0;
	public static Double dconsistency = 0.0;
	public static Double dhelper = 0.0;
	
	public static int perfectionist = 0;
	public static int achiever = 0;
	public static int explorer = 0;
	public static int efficient = 0;
	public static int consistency = 0;
	public static int helper = 0;
	public static String token = "";
	public static String memberId = "";
	public static String lastLogin = "";
	public static String employeeId = "";
	public static String level = "";
	public static String name = "";
	public static String email = "";
	public static String locale = "";
	public static String gpa = "";
	public static int ccount = 0;
	public static int ecount = 0;
	public static int comReq = 0;
	public static int eleReq = 0;
	public static String reqMsg = "";
	public static int progressBlock = 0;
	public static int progressStar = 0;
	public static int ranking = 0;
	
	public static int currentAppVersion = 0;

	public static String fbId;
	public static String gpId;
	public static String fbfdListJson;
	public static String gpfdListJson;
	public static String fbname;
	public static String gpname;
	public static String fbemail;
	public static String gpemail;
	public static String fbimageURL;
	public static String gpimageURL;
	public static String fbAccessToken;
	public static String gpAccessToken;

	/**
	 * Mutable collections created once and shared by every caller, so clearing or changing one
	 * affects all readers.
	 */
	public static ArrayList<Integer> bookmarkedCourses = new ArrayList<Integer>();
	public static HashMap<Integer, String> bookmarkedTags = new HashMap<Integer, String>();
	public static HashMap<Integer, Integer> courseCredits = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Boolean> coursePrivateSetting = new HashMap<Integer, Boolean>();
	public static HashMap<Integer, Double> courseScores = new HashMap<Integer, Double>();
	public static ArrayList<Integer> enrolledCourses = new ArrayList<Integer>();
	public static HashMap<Integer, Folder> userIndexFolders = new HashMap<Integer, Folder>();
	public static ArrayList<Integer> likedCourses = new ArrayList<Integer>();
	public static ArrayList<String> fbfdList = new ArrayList<String>();
	public static ArrayList<String> gpfdList = new ArrayList<String>();
	
	/**
	 * Starts null, so readers must check before use.
	 */
	public static List<NameValuePair> param = null;

	public static void setPerfectionist(Double perfectionist) {
		if (perfectionist!=null){
			// Math.round returns a long that is then cast to int, so 3.5 gives 4 and 2.4 gives 2.
			TmpMember.perfectionist = (int) Math.round(perfectionist);
		}
	}
	
	public static void setAchiever(Double achiever) {
		if (achiever!=null){
			TmpMember.achiever = (int) Math.round(achiever);
		}
	}
	
	public static void setExplorer(Double explorer) {
		if (explorer!=null){
			TmpMember.explorer = (int) Math.round(explorer);
		}
	}
	
	public static void setEfficient(Double efficient) {
		if (efficient!=null){
			TmpMember.efficient = (int) Math.round(efficient);
		}
	}
	
	public static void setConsistency(Double consistency) {
		if (consistency!=null){
			TmpMember.consistency = (int) Math.round(consistency);
		}
	}
	
	public static void setHelper(Double helper) {
		if (helper!=null){
			TmpMember.helper = (int) Math.round(helper);
		}
		
		// Logs the stored value even when the argument was null, in which case the earlier score
		// is printed.
		Log.i("Helper Result",TmpMember.helper+"");
	}
	
	
	public static void fbfdListToJson() {
			Gson gson = new Gson();
			// A list holding a and b becomes ["a","b"], and an empty list becomes [].
			fbfdListJson = gson.toJson(fbfdList);
			Log.i("Facebook FriendList Json",fbfdListJson.toString());
	}
	
	public static void gpfdListToJson() {
		Gson gson = new Gson();
		// Same conversion as for the Facebook list, stored in gpfdListJson.
		gpfdListJson = gson.toJson(gpfdList);
		Log.i("Google Plus FriendList Json",gpfdListJson.toString());
}

	
}
