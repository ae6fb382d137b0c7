/*
 * Builds the server endpoint addresses the app calls, one static method per action. Most post*
 * builders join Link.URLhead with a path segment and store a new list of form name/value pairs in
 * the static Member.param; postUploadLogURL stores its list in Logs.param instead. postStartURL,
 * postNewAnswerURL and postEnd_examURL put their values in the query string, and
 * postSendCommentURL builds no list; these four leave Member.param as it was. Because Member.param
 * is one shared slot, the caller must send a builder's list before calling another builder that
 * assigns it. The getters at the end return addresses under Link.URLheadREST, Link.URLDomain or
 * Link.URLhead and assign no parameter list.
 */
package valrilio.horizons.objects;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.TimeManager;
import valrilio.horizons.utils.AppUtils;

/**
 * All members are static and hold no state of their own. Session values come from Member.memberId,
 * Member.token and Member.locale, and device data from Profile.osVersion. Each of these is read
 * when a method runs, not cached, so they must already be set before the builder is called.
 */
public class URLs {
	/**
	 * Sent as the "device" value by the login and mangoapps builders and as "public_type" by
	 * postMobileRegLoadURL. It is also the prefix of the "v" value in postIsAuthorizeURL.
	 */
	private static final String ANDROID = "android";

	/**
	 * Puts the credentials in the form body, not in the address, and returns only the endpoint.
	 * The eight pairs are the employee id, the password, the locale, the device type and token,
	 * the OS version, the app version and the package name. Context must be non-null because the
	 * app version and package name are both read through it.
	 */
	public static String postLoginURL(Context context,String employeeId, String pw, String deviceToken) {
		
		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("employeeId", employeeId));
		nameValuePairs.add(new BasicNameValuePair("password", pw));
		nameValuePairs.add(new BasicNameValuePair("lang", Member.locale));
		nameValuePairs.add(new BasicNameValuePair("device", ANDROID));
		nameValuePairs.add(new BasicNameValuePair("devicetoken", deviceToken));
		nameValuePairs.add(new BasicNameValuePair("osVersion", Profile.osVersion));
		// The app version comes from AppUtils.getVersion(context). postIsAuthorizeURL uses
		// AppVersion.versionName instead, so the two calls may not report the same value.
		nameValuePairs.add(new BasicNameValuePair("appVersion", AppUtils.getVersion(context)));
		nameValuePairs.add(new BasicNameValuePair("bundleIdentifier", context.getPackageName()));
		// Replaces whatever list an earlier builder left here. The caller reads this field when it
		// sends the request.
		Member.param = nameValuePairs;

		// Declaring the URL
		String loginURL = Link.URLhead + "login";

		// Only the endpoint is logged. The password, which sits in the pair list, is not written
		// to the log.
		Log.i("loginURL", loginURL);

		return loginURL;
	}

	/**
	 * Carries the same device fields as postLoginURL but has no employee id or password. It logs
	 * nothing.
	 */
	public static String postMangoURL(Context context, String email, String deviceToken) {

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// The email argument is sent under the key "code". The server-side name does not match the
		// parameter name.
		nameValuePairs.add(new BasicNameValuePair("code", email));
		nameValuePairs.add(new BasicNameValuePair("lang", Member.locale));
		nameValuePairs.add(new BasicNameValuePair("device", ANDROID));
		nameValuePairs.add(new BasicNameValuePair("devicetoken", deviceToken));
		nameValuePairs.add(new BasicNameValuePair("osVersion", Profile.osVersion));
		nameValuePairs.add(new BasicNameValuePair("appVersion", AppUtils.getVersion(context)));
		nameValuePairs.add(new BasicNameValuePair("bundleIdentifier", context.getPackageName()));
		Member.param = nameValuePairs;

		// Declaring the URL
		String mangoURL = Link.URLhead + "mangoapps";

		return mangoURL;
	}
	/**
	 * Sends the full set of postLoginURL pairs in the same order, then appends the two mangoapps
	 * values. With this many String arguments, swapping two of them still compiles and only
	 * changes which key each value lands under.
	 */
	public static String postMangoAppMappingURL(Context context, String employeeId, String pw, String deviceToken,
			String mangoappsId, String mangoappsKey) {

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("employeeId", employeeId));
		nameValuePairs.add(new BasicNameValuePair("password", pw));
		nameValuePairs.add(new BasicNameValuePair("lang", Member.locale));
		nameValuePairs.add(new BasicNameValuePair("device", ANDROID));
		nameValuePairs.add(new BasicNameValuePair("devicetoken", deviceToken));
		nameValuePairs.add(new BasicNameValuePair("osVersion", Profile.osVersion));
		nameValuePairs.add(new BasicNameValuePair("appVersion", AppUtils.getVersion(context)));
		nameValuePairs.add(new BasicNameValuePair("bundleIdentifier", context.getPackageName()));
		nameValuePairs.add(new BasicNameValuePair("mangoappsId", mangoappsId));
		nameValuePairs.add(new BasicNameValuePair("mangoappsKey", mangoappsKey));
		Member.param = nameValuePairs;

		// Declaring the URL
		String mangoMappingURL = Link.URLhead + "mangoappsMapping";

		return mangoMappingURL;
	}
	
	/**
	 * Sends only the session pair. Building the address before the list makes no difference, since
	 * nothing is sent here.
	 */
	public static String postUnlinkMangoURL(){
		// Declaring the URL
		String unlinkMangoURL = Link.URLhead + "mangoappsUnlink";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// The member id goes under "bi" and the session token under "bt". Almost every builder
		// that needs a logged-in member attaches this same pair.
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		return unlinkMangoURL;
	}

	/**
	 * The member id is sent twice, once as "memberId" and once as "bi", alongside the token.
	 */
	public static String postProfileURL() {
		// Declaring the URL
		String profileURL = Link.URLhead + "getProfile";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("memberId", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("profileURL", profileURL);

		return profileURL;
	}
	
	/**
	 * Context is used only for the package name here. The app version comes from the static
	 * AppVersion.versionName, so that value must be filled in before this call.
	 */
	public static String postIsAuthorizeURL(Context context, String verCode, String deviceToken) {
		// Declaring the URL
		String isAuthorizeURL = Link.URLhead + "authorize";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("osVersion", Profile.osVersion));
		nameValuePairs.add(new BasicNameValuePair("appVersion", AppVersion.versionName));
		nameValuePairs.add(new BasicNameValuePair("devicetoken", deviceToken));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		// The verification code is prefixed with the platform and a colon. For example, verCode
		// "312" becomes "android:312".
		nameValuePairs.add(new BasicNameValuePair("v", ANDROID + ":" + verCode));
		nameValuePairs.add(new BasicNameValuePair("bundleIdentifier", context.getPackageName()));
		Member.param = nameValuePairs;
		Log.i("isAuthorizeURL", isAuthorizeURL);
		return isAuthorizeURL;
	}

	/**
	 * Sends the same request as postFolderStructureURL(0): same endpoint, folderId "0" and the
	 * same three other pairs in the same order.
	 */
	public static String postFolderURL() {

		// Declaring the URL
		String folderURL = Link.URLhead + "folder_structure";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("folderId", "0"));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		nameValuePairs.add(new BasicNameValuePair("lang", Member.locale));
		Member.param = nameValuePairs;

		Log.i("folderURL", folderURL);
		return folderURL;
	}

	/**
	 * Lists folders using only the session pair and the locale. No folder id is sent.
	 */
	public static String postFolderListURL() {
		// Declaring the URL
		String folderListURL = Link.URLhead + "folder_list";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		nameValuePairs.add(new BasicNameValuePair("lang", Member.locale));
		Member.param = nameValuePairs;

		Log.i("folderListURL", folderListURL);
		return folderListURL;
	}

	/**
	 * Converts the folder id with string concatenation, so 42 becomes "42" and -1 becomes "-1". No
	 * range check is applied.
	 */
	public static String postFolderStructureURL(int folderId) {
		// Declaring the URL
		String folderStructureURL = Link.URLhead + "folder_structure";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("folderId", "" + folderId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		nameValuePairs.add(new BasicNameValuePair("lang", Member.locale));
		Member.param = nameValuePairs;

		// Uses the same log tag as postFolderURL, so the two calls cannot be told apart in the
		// log.
		Log.i("folderURL", folderStructureURL);

		return folderStructureURL;
	}

	/**
	 * The course id is sent under "cid", and no locale is attached.
	 */
	public static String postModuleListURL(int courseId) {
		// Declaring the URL
		String moduleListURL = Link.URLhead + "member_module_list";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("cid", "" + courseId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("moduleListURL", moduleListURL);

		return moduleListURL;
	}

	/**
	 * Sends the module id as "mid" together with the session pair and the locale. The id is logged
	 * separately so the request can be matched in the log.
	 */
	public static String postQuestionURL(int moduleId) {

		// Declaring the URL
		String questionURL = Link.URLhead + "question";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mid", "" + moduleId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		nameValuePairs.add(new BasicNameValuePair("lang", Member.locale));
		Member.param = nameValuePairs;

		Log.i("questionURL", questionURL);
		Log.i("questionURL mid", "" + moduleId);
		return questionURL;
	}

	/**
	 * Sends the same four pairs as postQuestionURL, to the exam-start endpoint.
	 */
	public static String postStart_examURL(int moduleId) {
		// Declaring the URL
		String start_examURL = Link.URLhead + "start_exam";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mid", "" + moduleId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		nameValuePairs.add(new BasicNameValuePair("lang", Member.locale));
		Member.param = nameValuePairs;

		Log.i("start_examURL", start_examURL);

		return start_examURL;
	}

	/**
	 * Puts every value in the query string and never assigns Member.param, so any list from an
	 * earlier builder is still there. For example, locale "en_US", member "7", token "x", qid 5
	 * and time "30" give URLhead + "start?lang=en_US&bi=7&bt=x&qid=5&time=30".
	 */
	public static String postStartURL(int qid, String time) {

		// Declaring the URL
		String startURL = Link.URLhead + "start" + "?lang=" + Member.locale
				+ "&bi=" +  Member.memberId
				+ "&bt=" + Member.token + "&qid=" + qid + "&time=" + time;

		// The full URL carries the token, so only the endpoint is logged
		Log.i("startURL", Link.URLhead + "start");

		return startURL;
	}

	/**
	 * The form-body counterpart of the answer call. The question id, the option id and the time
	 * are passed to the server unchanged, followed by the session pair and the locale.
	 */
	public static String postAnswerURL(int qid, int oid, String time) {
		// Declaring the URL
		String answerURL = Link.URLhead + "answer";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("qid", "" + qid));
		nameValuePairs.add(new BasicNameValuePair("oid", "" + oid));
		nameValuePairs.add(new BasicNameValuePair("time", time));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		nameValuePairs.add(new BasicNameValuePair("lang", Member.locale));
		Member.param = nameValuePairs;

		Log.i("answerURL", answerURL);
		return answerURL;
	}

	/**
	 * The courseId argument goes into the query string under "mid", not "cid". Member.param is not
	 * touched.
	 */
	public static String postNewAnswerURL(int courseId, int qid, int oid, String time) {
		// Member.locale must be non-null here, because equals is called on it directly and a null
		// value would throw NullPointerException.
		String locale = Member.locale;
		
		// Declaring the mobile portal language
		if(locale.equals("ro_RO")){
			// Only "ro_RO" is remapped, and the new value goes only into "language". The "lang"
			// parameter still carries the raw Member.locale. For example, "ro_RO" produces
			// lang=ro_RO&language=rom_Romania, while "en_US" produces en_US in both.
			locale = "rom_Romania";
		}else {
			locale = Member.locale;
		}
		
		// Declaring the URL
		String newAnswerURL = Link.URLhead + "newanswer" 
				+ "?qid=" + qid 
				+ "&mid=" + courseId 
				+ "&oid=" + oid 
				+ "&time=" + time 
				+ "&lang=" + Member.locale 
				+ "&bi=" + Member.memberId 
				+ "&bt=" + Member.token
				+ "&device=android"
				+ "&language="+locale;

		// The full URL carries the token, so only the endpoint is logged
		Log.i("newanswerURL", Link.URLhead + "newanswer");
		// The returned address already holds every value, so the caller needs nothing from
		// Member.param for this request.
		return newAnswerURL;
	}

	/**
	 * Builds everything into the query string, with the courseId argument under "mid". As with
	 * postStartURL, Member.param keeps its previous contents.
	 */
	public static String postEnd_examURL(int courseId) {

		// Declaring the URL
		String end_examURL = Link.URLhead + "end_exam" + "?mid=" + courseId 
				+ "&bi=" + Member.memberId 
				+ "&bt=" + Member.token 
				+ "&lang=" + Member.locale;

		// The full URL carries the token, so only the endpoint is logged
		Log.i("end_examURL", Link.URLhead + "end_exam");

		return end_examURL;
	}

	/**
	 * Sends the module id, the session pair and the locale, the same shape as the exam-start
	 * request.
	 */
	public static String postRetakeURL(int moduleId) {
		// Declaring the URL
		String retakeURL = Link.URLhead + "retake";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mid", "" + moduleId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		nameValuePairs.add(new BasicNameValuePair("lang", Member.locale));
		Member.param = nameValuePairs;
		Log.i("retakeURL", retakeURL);

		return retakeURL;
	}

	/**
	 * Sends only the module id and the session pair; no locale is attached.
	 */
	public static String postVideo_finishURL(int moduleId) {
		// Declaring the URL
		String video_finishURL = Link.URLhead + "video_finish";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mid", "" + moduleId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("video_finishURL", video_finishURL);

		return video_finishURL;
	}

	/**
	 * Sends the same three pairs as postVideo_finishURL, to the endpoint that checks the finished
	 * state rather than setting it.
	 */
	public static String postCheck_video_finishURL(int moduleId) {
		// Declaring the URL
		String check_video_finishURL = Link.URLhead + "check_video_finish";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mid", "" + moduleId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("check_video_finishURL", check_video_finishURL);

		return check_video_finishURL;
	}
	
	/**
	 * Sends the member id under both "memberId" and "bi", next to the module id and the token.
	 */
	public static String postAudioURL(int moduleId) {
		// Declaring the URL
		String audioURL = Link.URLhead + "audio";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mid", "" + moduleId));
		nameValuePairs.add(new BasicNameValuePair("memberId", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("audioURL", audioURL);

		return audioURL;
	}

	/**
	 * Sends the member id twice, as "memberId" and "bi", plus the token. No paging or locale is
	 * attached.
	 */
	public static String postCourseListURL() {

		// Declaring the URL
		String CourseListURL = Link.URLhead + "member_course_list";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("memberId", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("courseListURL", CourseListURL);

		return CourseListURL;
	}

	/**
	 * Sends nothing beyond the session pair.
	 */
	public static String postSpiderURL() {
		// Declaring the URL
		String spiderURL = Link.URLhead + "getSpiderResult";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("spiderURL", spiderURL);

		return spiderURL;
	}

	/**
	 * Page and count are sent as given. For example, page 2 and num 20 become "2" and "20". No
	 * bounds are checked.
	 */
	public static String postRankingURL(int page, int num) {

		// Declaring the URL
		String rankingURL = Link.URLhead + "getGPARanking";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("page", "" + page));
		nameValuePairs.add(new BasicNameValuePair("num", "" + num));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("rankingURL", rankingURL);

		return rankingURL;
	}

	/**
	 * Sends the same three pairs as postCourseListURL, to the get_credit endpoint.
	 */
	public static String postFinishedCourseURL() {

		// Declaring the URL
		String finishedCourseURL = Link.URLhead + "get_credit";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("memberId", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("finishedCourseURL", finishedCourseURL);

		return finishedCourseURL;
	}

	/**
	 * The privateType string is passed to the server unchanged, next to the course id under "cid".
	 */
	public static String postPrivateURL(int cid, String privateType) {

		// Declaring the URL
		String privateURL = Link.URLhead + "update_private";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("cid", "" + cid));
		nameValuePairs.add(new BasicNameValuePair("privateType", privateType));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("privateURL", privateURL);

		return privateURL;
	}

	/**
	 * The session pair is always added first. Then only the non-null fields among profilename,
	 * email and password are appended, in that order, and every branch that can be reached points
	 * at the same updateProfile endpoint.
	 */
	public static String postUpdateProfileURL(String password, String email,
			String profilename) {

		// Starts as null so that every branch below must assign it before the log call and the
		// return.
		String updateProfileURL = null;

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		// 111
		if (password != null && email != null && profilename != null) {

			// Declaring the URL
			updateProfileURL = Link.URLhead + "updateProfile";

			// When all three fields are present they are appended in the order profilename, email,
			// pwd. The other branches keep that same relative order.
			nameValuePairs.add(new BasicNameValuePair("profilename", profilename));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("pwd", password));
			// 110
		} else if (password != null && email != null && profilename == null) {

			// Declaring the URL
			updateProfileURL = Link.URLhead + "updateProfile";

			// With profilename null, only email and pwd follow the session pair.
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("pwd", password));
			// 101
		} else if (password != null && email == null && profilename != null) {

			// Declaring the URL
			updateProfileURL = Link.URLhead + "updateProfile";

			// With email null, profilename and pwd follow the session pair.
			nameValuePairs.add(new BasicNameValuePair("profilename", profilename));
			nameValuePairs.add(new BasicNameValuePair("pwd", password));
			// 011
		} else if (password == null && email != null && profilename != null) {

			// Declaring the URL
			updateProfileURL = Link.URLhead + "updateProfile";

			// With password null, profilename and email follow the session pair. For example,
			// email "a@b" with profilename "Ann" yields bi, bt, profilename, email.
			nameValuePairs.add(new BasicNameValuePair("profilename", profilename));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			// 100
		} else if (password != null && email == null && profilename == null) {

			// Declaring the URL
			updateProfileURL = Link.URLhead + "updateProfile";

			// Only the password is added, so the request body is bi, bt, pwd.
			nameValuePairs.add(new BasicNameValuePair("pwd", password));
			// 010
		} else if (password == null && email != null && profilename == null) {

			// Declaring the URL
			updateProfileURL = Link.URLhead + "updateProfile";

			// Only the email is added after the session pair.
			nameValuePairs.add(new BasicNameValuePair("email", email));
			// 001
		} else if (password == null && email == null && profilename != null) {

			// Declaring the URL
			updateProfileURL = Link.URLhead + "updateProfile";

			// Only the profile name is added after the session pair.
			nameValuePairs.add(new BasicNameValuePair("profilename", profilename));
			// 000
		} else if (password == null && email == null && profilename == null) {

			// Declaring the URL
			updateProfileURL = Link.URLhead + "updateProfile";

		} else {

			// Declaring the URL
			updateProfileURL = "";
		}

		// Assigned after the branch chain, so even the all-null case stores a list, one that holds
		// only bi and bt.
		Member.param = nameValuePairs;

		Log.i("updateProfileURL", updateProfileURL);

		return updateProfileURL;
	}

	/**
	 * The list built here holds only the session pair. No image data is added in this method.
	 */
	public static String postPicUpdateURL() {

		// Declaring the URL
		String picUpdateURL = Link.URLhead + "picUpdate";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("picUpdateURL", picUpdateURL);

		return picUpdateURL;
	}

	/**
	 * Sends the module id as "mid" with the session pair.
	 */
	public static String postProductListURL(int moduleId) {

		// Declaring the URL
		String productListURL = Link.URLhead + "product_list";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mid", "" + moduleId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("getProductURL", productListURL);

		return productListURL;
	}

	/**
	 * Sends the course id as "cid" and the target folder as "folderId", followed by the session
	 * pair and the locale.
	 */
	public static String postAddCourseToFavourURL(int courseId, int folderId) {

		// Declaring the URL
		String addCourseToFavourURL = Link.URLhead + "folder_addCourse";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("cid", "" + courseId));
		nameValuePairs.add(new BasicNameValuePair("folderId", "" + folderId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		nameValuePairs.add(new BasicNameValuePair("lang", Member.locale));
		Member.param = nameValuePairs;

		Log.i("addCourseToFavourURL", addCourseToFavourURL);

		return addCourseToFavourURL;
	}

	/**
	 * Sends the same five pairs in the same order as postAddCourseToFavourURL, to the delete
	 * endpoint.
	 */
	public static String postDeleteCourseFromFavourURL(int courseId, int folderId) {

		// Declaring the URL
		String deleteCourseFromFavourURL = Link.URLhead + "folder_delCourse";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("cid", "" + courseId));
		nameValuePairs.add(new BasicNameValuePair("folderId", "" + folderId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		nameValuePairs.add(new BasicNameValuePair("lang", Member.locale));
		Member.param = nameValuePairs;

		Log.i("deleteCourseFromFavourURL", deleteCourseFromFavourURL);

		return deleteCourseFromFavourURL;
	}

	/**
	 * Sends only the session pair.
	 */
	public static String postEmailLogURL() {

		// Declaring the URL
		String emailLogURL = Link.URLhead + "email_sharing";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("emailLogURL", emailLogURL);

		return emailLogURL;
	}

	/**
	 * The module id is logged in the middle of building the list. The log call does not change the
	 * list or its order.
	 */
	public static String postCommentURL(int moduleId) {

		// Declaring the URL
		String getCommentURL = Link.URLhead + "loadComment";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mid", "" + moduleId));
		Log.i("mid", "" + moduleId);
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("getCommentURL", getCommentURL);

		return getCommentURL;
	}

	/**
	 * Builds no pair list and does not assign Member.param, so the caller has to supply the
	 * request body itself.
	 */
	public static String postSendCommentURL() {

		// Declaring the URL
		String sendCommentURL = Link.URLhead + "addComment";

		Log.i("sendCommentURL", sendCommentURL);

		return sendCommentURL;
	}

	/**
	 * Sends only the session pair.
	 */
	public static String postBookmarked_tagURL() {

		// Declaring the URL
		String bookmarked_tagURL = Link.URLhead + "bookmarked_tag";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("bookmarked_tagURL", bookmarked_tagURL);

		return bookmarked_tagURL;
	}

	/**
	 * Same body as postBookmarked_tagURL, but sent to the getAllTag endpoint.
	 */
	public static String postAllTagURL() {

		// Declaring the URL
		String getAllTagURL = Link.URLhead + "getAllTag";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("getAllTagURL", getAllTagURL);

		return getAllTagURL;
	}

	/**
	 * Sends the module id as "mid" with the session pair.
	 */
	public static String postTag_listURL(int moduleId) {

		// Declaring the URL
		String getTag_listURL = Link.URLhead + "tag_list";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mid", "" + moduleId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("getTag_listURL", getTag_listURL);

		return getTag_listURL;
	}

	/**
	 * Sends the tag id as "tid" with the session pair.
	 */
	public static String postTagDescriptionURL(int tagId) {

		// Declaring the URL
		String getTagDescriptionURL = Link.URLhead + "getTagDesc";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("tid", "" + tagId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("getTagDescriptionURL", getTagDescriptionURL);

		return getTagDescriptionURL;
	}

	/**
	 * Sends the same "tid" and session pair as postTagDescriptionURL, to the bookmark endpoint.
	 */
	public static String postTag_bookmarkURL(int tagId) {

		// Declaring the URL
		String gettag_bookmarkURL = Link.URLhead + "tag_bookmark";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("tid", "" + tagId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("gettag_bookmarkURL", gettag_bookmarkURL);

		return gettag_bookmarkURL;
	}

	/**
	 * Mirrors postTag_bookmarkURL, with the same pairs sent to the unbookmark endpoint.
	 */
	public static String postTag_unbookmarkURL(int tagId) {

		// Declaring the URL
		String gettag_unbookmarkURL = Link.URLhead + "tag_unbookmark";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("tid", "" + tagId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("gettag_unbookmarkURL", gettag_unbookmarkURL);

		return gettag_unbookmarkURL;
	}

	/**
	 * Sends no session pair, since it is called without a login. The user id goes under "lid".
	 */
	public static String postForgetpwUserURL(String userId) {

		// Declaring the URL
		String forgetpwUserURL = Link.URLhead + "forgotpwd";

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("lid", userId));
		Member.param = nameValuePairs;

		Log.i("forgetpwUserURL", forgetpwUserURL);

		return forgetpwUserURL;
	}

	/**
	 * The initial password argument is sent under the key "name", and the user id under "lid".
	 */
	public static String postEnterInitialpwURL(String userId, String initialpw) {

		// Declaring the URL
		String enterInitialpwURL = Link.URLhead + "resetPwdCorp";

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("lid", userId));
		nameValuePairs.add(new BasicNameValuePair("name", initialpw));
		Member.param = nameValuePairs;

		Log.i("enterInitialpwURL", enterInitialpwURL);

		return enterInitialpwURL;
	}

	/**
	 * The email and the confirmation key are sent under the single-letter keys "E" and "K".
	 */
	public static String postEmailConfirmURL(String email, String confirmationKey) {

		// Declaring the URL
		String emailConfirmURL = Link.URLhead + "verify_forgotpwd";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("E", email));
		nameValuePairs.add(new BasicNameValuePair("K", confirmationKey));
		Member.param = nameValuePairs;

		Log.i("emailConfirmURL", emailConfirmURL);

		return emailConfirmURL;
	}

	/**
	 * The code is sent under "v" without the "android:" prefix that postIsAuthorizeURL adds. The
	 * workshop id goes under "wid".
	 */
	public static String postWs_verify_URL(String code, int workshopId) {

		// Declaring the URL
		String ws_verify_URL = Link.URLhead + "ws_verCode";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("v", code));
		nameValuePairs.add(new BasicNameValuePair("wid", "" + workshopId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("ws_verify_URL", ws_verify_URL);

		return ws_verify_URL;
	}

	/**
	 * Sends the workshop id under "wid", plus the member id under both "memberId" and "bi", and
	 * the token.
	 */
	public static String postStartWsExamURL(int workshopId) {

		// Declaring the URL
		String startWsExam = Link.URLhead + "ws_start_exam";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("wid", "" + workshopId));
		nameValuePairs.add(new BasicNameValuePair("memberId", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("startWsExam", startWsExam);

		return startWsExam;
	}

	/**
	 * Logs the module id and the member id as each is added. The token pair is added last and is
	 * not logged.
	 */
	public static String postVideoFromIPURL(int moduleId) {

		// Declaring the URL
		String getVideoFromIPURL = Link.URLhead + "getVideoFromIP";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mid", "" + moduleId));
		Log.i("mid", "" + moduleId);
		nameValuePairs.add(new BasicNameValuePair("memberId", Member.memberId));
		Log.i("memberId", Member.memberId);
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		Log.i("bi", Member.memberId);
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("getVideoFromIPURL", getVideoFromIPURL);

		return getVideoFromIPURL;
	}

	/**
	 * Sends the same four pairs as postStartWsExamURL, to the workshop end endpoint.
	 */
	public static String postEndWsExamURL(int workshopId) {

		// Declaring the URL
		String getEndWsExamURL = Link.URLhead + "ws_end_exam";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("wid", "" + workshopId));
		nameValuePairs.add(new BasicNameValuePair("memberId", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("ws_end_exam", getEndWsExamURL);

		return getEndWsExamURL;
	}

	/**
	 * Sends the course id as "cid", the member id twice and the token.
	 */
	public static String postCourse_likeURL(int courseId) {

		// Declaring the URL
		String postCourse_likeURL = Link.URLhead + "course_like";
		// Declaring the Post Calling parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("cid", "" + courseId));
		nameValuePairs.add(new BasicNameValuePair("memberId", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("course_like", postCourse_likeURL);
		return postCourse_likeURL;
	}

	/**
	 * Sends the same pairs as postCourse_likeURL, to the unlike endpoint.
	 */
	public static String postCourse_unlikeURL(int courseId) {

		// Declaring the URL
		String postCourse_unlikeURL = Link.URLhead + "course_unlike";
		// Declaring the Post Calling parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("cid", "" + courseId));
		nameValuePairs.add(new BasicNameValuePair("memberId", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("course_unlike", postCourse_unlikeURL);
		return postCourse_unlikeURL;
	}

	/**
	 * Sends the module id as "mid", the member id twice and the token.
	 */
	public static String postViewModuleLogURL(int moduleId) {

		// Declaring the URL
		String postViewModuleLogURL = Link.URLhead + "view_module_log";
		// Declaring the Post Calling parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mid", "" + moduleId));
		nameValuePairs.add(new BasicNameValuePair("memberId", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		Member.param = nameValuePairs;

		Log.i("view_module_log", postViewModuleLogURL);

		return postViewModuleLogURL;
	}

	/**
	 * Sends no session pair. The Facebook values and the friends string go into the body as given,
	 * in the order name, token, id, email, image, friends.
	 */
	public static String postGetFbBiBtURL(String fbToken, String fbId,
			String fbEmail, String fbImage, String fbName, String friends) {

		// Declaring the URL
		String getFbBiBtURL = Link.URLhead + "getFbBiBt";
		// Declaring the Post Calling parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("fbName", fbName));
		nameValuePairs.add(new BasicNameValuePair("facebookToken", fbToken));
		nameValuePairs.add(new BasicNameValuePair("facebookId", fbId));
		nameValuePairs.add(new BasicNameValuePair("fbEmail", fbEmail));
		nameValuePairs.add(new BasicNameValuePair("fbImage", fbImage));
		nameValuePairs.add(new BasicNameValuePair("friends", friends));
		Member.param = nameValuePairs;

		Log.i("getFbBiBtURL", getFbBiBtURL);

		return getFbBiBtURL;
	}

	/**
	 * Sends no session pair. The body holds the name, id, email, image and friends values, in that
	 * order.
	 */
	public static String postGetGPBiBtURL(String gplusToken, String gplusId, String gplusEmail, String gplusImage,
			String gplusName, String friends) {

		// Declaring the URL
		String getGPBiBtURL = Link.URLhead + "getGplusBiBt";
		// Declaring the Post Calling parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("gplusName", gplusName));
		nameValuePairs.add(new BasicNameValuePair("gplusId", gplusId));
		nameValuePairs.add(new BasicNameValuePair("gplusEmail", gplusEmail));
		nameValuePairs.add(new BasicNameValuePair("gplusImage", gplusImage));
		nameValuePairs.add(new BasicNameValuePair("friends", friends));
		Member.param = nameValuePairs;

		Log.i("getGPBiBtURL", getGPBiBtURL);

		return getGPBiBtURL;
	}

	/**
	 * Sends the member id twice and the token, plus the device token passed in by the caller.
	 */
	public static String postLogoutURL(String device_token) {

		// Declaring the URL
		String logoutURL = Link.URLhead + "logout";
		// Declaring the Post Calling parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("memberId", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		nameValuePairs.add(new BasicNameValuePair("devicetoken", device_token));
		Member.param = nameValuePairs;

		Log.i("Logout", logoutURL);

		return logoutURL;

	}

	/**
	 * Assigns its list to Logs.param, not Member.param, so a pending Member.param list survives
	 * this call.
	 */
	public static String postUploadLogURL(String logs) {

		// Declaring the URL
		String uploadLogURL = Link.URLhead + "uploadLog";
		// Declaring the Post Calling parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("memberId", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bi", Member.memberId));
		nameValuePairs.add(new BasicNameValuePair("bt", Member.token));
		// The timestamp is taken from TimeManager at the moment the list is built, not when the
		// request is sent.
		nameValuePairs.add(new BasicNameValuePair("current_timestamp", ""
				+ TimeManager.getCurrentTimeStamp()));
		nameValuePairs.add(new BasicNameValuePair("logs", logs));
		Logs.param = nameValuePairs;
		Log.i("Logout", uploadLogURL);

		return uploadLogURL;

	}

	/**
	 * The code argument is sent as "public_password", and the platform constant as "public_type".
	 * No session pair is attached.
	 */
	public static String postMobileRegLoadURL(String email, String code) {
		// Declaring the URL
		String mobileRegLoadURL = Link.URLhead + "mobileregLoad";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("public_email", email));
		nameValuePairs.add(new BasicNameValuePair("public_password", code));
		nameValuePairs.add(new BasicNameValuePair("public_type", ANDROID));
		nameValuePairs.add(new BasicNameValuePair("lang", Member.locale));
		Member.param = nameValuePairs;

		Log.i("mobileregLoad", mobileRegLoadURL);

		return mobileRegLoadURL;
	}

	/**
	 * Sends only the ticket string.
	 */
	public static String postMobileRegCheckURL(String ticket) {
		// Declaring the URL
		String mobileRegCheckURL = Link.URLhead + "mobileregCheck";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ticket", ticket));
		Member.param = nameValuePairs;

		Log.i("MobileRegCheckURL", mobileRegCheckURL);

		return mobileRegCheckURL;
	}

	/**
	 * Sends the email and the verification code, with no session pair.
	 */
	public static String postMobileregVerifyURL(String email, String verifyCode) {
		// Declaring the URL
		String mobileregVerifyURL = Link.URLhead + "mobileregVerify";

		// Declaring the Post Calling Parameters
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("verifyCode", verifyCode));
		Member.param = nameValuePairs;
		Log.i("mobileregVerify", mobileregVerifyURL);

		return mobileregVerifyURL;
	}

	// REST URL
	public static String getCourseHashMap() {
		// Returns a fixed address and assigns no parameter list. The result depends only on
		// Link.URLheadREST.
		return Link.URLheadREST + "courses.json";
	}

	public static String getFolderHashMap() {
		// Same pattern as getCourseHashMap, for the folders resource.
		return Link.URLheadREST + "folders.json";
	}

	public static String getUserProfile() {
		// Puts the member id in the path. For example, member "7" gives URLheadREST +
		// "users/7.json".
		return Link.URLheadREST + "users/" + Member.memberId + ".json";
	}

	public static String getAllBookmark() {
		// Returns the tags resource address, which takes no member-specific part.
		return Link.URLheadREST + "tags.json";
	}

	public static String getWorkshopsInfo() {
		// Uses Link.URLDomain rather than either URLhead base, and passes the member id as a query
		// value.
		return Link.URLDomain + "study/WSinfo?memberId=" + Member.memberId;
	}

	public static String getLikeCount() {
		// Returns the likes resource address under the REST base.
		return Link.URLheadREST + "likes.json";
	}

	public static String getVersionCheck() {
		// Returns the versions resource address under the REST base.
		return Link.URLheadREST + "versions.json";
	}

	public static String getRankings() {
		// Returns the rankings resource address under the REST base.
		return Link.URLheadREST + "rankings.json";
	}

	public static String updateToken() {
		// Only returns the address. How the token is sent to it is left to the caller.
		return Link.URLheadREST + "token.json";
	}

	public static String getPushMsgList() {
		// Builds the session values into the query string under Link.URLhead, so no pair list is
		// needed.
		return Link.URLhead + "getPushMsg?bi=" + Member.memberId + "&bt=" + Member.token;
	}

	public static String readModuleURL(int moduleId) {
		// For example, module 3, member "7", token "x" and locale "en_US" give URLhead +
		// "readModule?mid=3&bi=7&bt=x&lang=en_US".
		return Link.URLhead + "readModule?mid=" + moduleId + "&bi=" + Member.memberId + "&bt=" + Member.token
				+ "&lang=" + Member.locale;
	}

	public static String checkForceUpdateURL(String versionName) {
		// Writes the device name as the literal "android" rather than the ANDROID constant, and
		// appends versionName as given.
		return Link.URLhead + "isNewVersionAvailable?deviceName=android&appVersion=" + versionName;
	}

	public static String getReadCourseListURL() {
		// Same query shape as readModuleURL, without the module id.
		return Link.URLhead + "readCourseList?bi=" + Member.memberId + "&bt=" + Member.token + "&lang="
				+ Member.locale;
	}
}
