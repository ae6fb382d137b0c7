package valrilio.horizons.objects;

import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Static, app-wide state for the signed-in member. Nothing here is per-instance.
 */
public class Member {
	public static Double dperfectionist = 0.0;
	public static Double dachiever = 0.0;
	public static Double dexplorer = 0.0;
	public static Double defficient = 0.0;
	public static Double dconsistency = 0.0;
	public static Double dhelper = 0.0;
	
	/**
	 * Rounded integer forms of the Double trait scores, set through the setters below.
	 */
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
	public static String imgUrl = "";
	public static int mangoAppsLinked = 0;
	
	public static int ccount = 0;
	public static int ecount = 0;
	
	public static int comReq = 0;
	public static int eleReq = 0;
	
	public static String reqMsg = "";
	
	public static int progressBlock = 0;
	public static int progressStar = 0;
	
	public static int ranking = 0;
	
	public static int currentAppVersion = 0;
	
	public static boolean workshopAvailable = false;
	
	public static String LoginType;
	
	public static final String FACEBOOK = "facebook";
	public static final String GOOGLE_PLUS = "google_plus";
	public static final String USERNAME = "username";
	
	//stores assessment ids that student has bookmarked
	public static ArrayList<Integer> bookmarkedCourses = new ArrayList<Integer>();
	
	//stores assessment ids -> any comments that have been left with that assessment id
	public static HashMap<Integer, String> bookmarkedTags = new HashMap<Integer, String>();
	
	//stores assessment ids -> credit that the student has achieved for that course
	public static HashMap<Integer, Integer> courseCredits = new HashMap<Integer, Integer>();
	
	public static HashMap<Integer, Boolean> coursePrivateSetting = new HashMap<Integer, Boolean>();
	
	//stores mids -> average score of all exam questions have answered at least once
	public static HashMap<Integer, Double> courseScores = new HashMap<Integer, Double>();
	
	//stores ids of courses that user has enrolled
	public static ArrayList<Integer> enrolledCourses = new ArrayList<Integer>();
	
	//stores folder ids -> fid, and the corresponding Folder object
	public static HashMap<Integer, Folder> userIndexFolders = new HashMap<Integer, Folder>();
	
	//stores ids of courses that user has liked or disliked
	public static ArrayList<Integer> likedCourses = new ArrayList<Integer>();
	
	//stores mids -> hashmap of exam questions
	//each hashmap of exam questions stores qids and the corresponding scores
	public static HashMap<Integer, HashMap<Integer, Double>> moduleScores = new HashMap<Integer, HashMap<Integer, Double>>();
	
	
	
	/**
	 * Rounds half up to the nearest int, so 2.5 gives 3 and 2.4 gives 2. A null argument keeps the
	 * previous value. None of these setters write the d-prefixed statics.
	 */
	public static void setPerfectionist(Double dperfectionist)
	{
		if(dperfectionist!=null)
		{
			perfectionist = (int) Math.round(dperfectionist);
		}
	}
	public static void setAchiever(Double dachiever)
	{
		if(dachiever!=null)
		{
			achiever = (int) Math.round(dachiever);
		}
	}
	public static void setExplorer(Double dexplorer)
	{
		if(dexplorer!=null)
		{
			explorer = (int) Math.round(dexplorer);
		}
	}
	public static void setEfficient(Double defficient)
	{
		if(defficient!=null)
		{
			efficient = (int) Math.round(defficient);
		}			
	}
	public static void setConsistency(Double dconsistency)
	{
		if(dconsistency!=null)
		{
			consistency = (int) Math.round(dconsistency);
		}
	}
	/**
	 * Logs the stored value even when the argument was null.
	 */
	public static void setHelper(Double dhelper)
	{
		if(dhelper!=null)
		{
			helper = (int) Math.round(dhelper);
		}
		Log.i("Helper Result", ""+helper);
	}	
	
	public static ArrayList<String> fbfdList = new ArrayList<String>();
	public static String fbfdListJson;
	public static String fbAccessToken;
	public static String fbId;
	public static String fbemail;
	public static String fbimageURL;
	public static String fbname;
	
	public static ArrayList<String> gpfdList = new ArrayList<String>();
	public static String gpfdListJson;
	public static String gpAccessToken;
	public static String gpId;
	public static String gpemail;
	public static String gpimageURL;
	public static String gpname;
	
	/**
	 * Serialises the friend list to a JSON string array, for example ["a","b"]; an empty list
	 * gives "[]".
	 */
	public static void fbfdListToJson()
	{
		Gson gson = new Gson();
		fbfdListJson = gson.toJson(fbfdList);
		Log.i("Facebook FriendList Json", fbfdListJson.toString());
	}
	
	public static void gpfdListToJson()
	{
		Gson gson = new Gson();
		gpfdListJson = gson.toJson(gpfdList);
		Log.i("Google Plus FriendList Json", gpfdListJson.toString());
	}
	
	public static List<NameValuePair> param = null;
}
