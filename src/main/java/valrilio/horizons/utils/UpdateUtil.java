/*
 * Keeps the app's course, folder, profile, like-count and tag data in step with the server,
 * refreshing only the areas whose change stamps differ. checkUpdates loads the stored stamps
 * through getUpdateDate and fetches the current ones on a background thread. Its onPostExecute
 * then compares each pair and queues areas, and some changes also queue others. Each update method
 * fetches one area, parses it into static maps off the main thread, and then saves the stamp and
 * raw JSON on the main thread. Profile data goes first into TmpMember and reaches Member only when
 * putTmpMemberToMember is called.
 */
package valrilio.horizons.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.IndexActivity;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Bookmark;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Folder;
import valrilio.horizons.objects.Image;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.Product;
import valrilio.horizons.objects.TmpMember;
import valrilio.horizons.objects.URLs;

/**
 * Checks the server's per-area change stamps against the ones stored in the "ValriLio" preferences
 * and refreshes only the areas that changed. Each refresh runs in its own AsyncTask and reports
 * its outcome through the public isUpdate*UpdateDate flags. A refresh stores the new stamp
 * together with the raw JSON, so the next check can see that the area is current.
 */
public class UpdateUtil {
    /**
     * True after the last course refresh parsed and saved. putJsontoUserObject and
     * putJsontoCourseCountLike read it to decide whether to write onto updatedCourse or
     * Course.fullCourseListArray. checkUpdates sets it false when the course stamp matches or the
     * stamp check fails.
     */
    public static boolean isUpdateCourseUpdateDate = false;
    /**
     * Set by updateFolder's onPostExecute: true when the folder map was rebuilt and its stamp
     * saved, false on fetch or parse failure.
     */
    public static boolean isUpdateFolderUpdateDate = false;
    /**
     * Set by updateLikeCount's onPostExecute. Because per-key errors are swallowed, true only
     * means the fetch succeeded, not that every count was applied.
     */
    public static boolean isUpdateLikeCountUpdateDate = false;
    /**
     * Set by updateBookMark's onPostExecute after the tag list is stored under the "Keyword"
     * preference keys.
     */
    public static boolean isUpdateBookmarkUpdateDate = false;
    /**
     * Set by updateUser's onPostExecute. Unlike the other area flags, the failure branch of
     * checkUpdates leaves this one as it was.
     */
    public static boolean isUpdateUserUpdateDate = false;
    public static boolean needUpdateFromCache = false;
    /**
     * True when the server's "android" value is strictly greater than Member.currentAppVersion,
     * for example 42 against 41. Equal or lower values give false.
     */
    public static boolean isAppVersionNeedUpdate = false;

    /**
     * Stored stamps loaded by getUpdateDate, each 0 when its preference key is absent. A 0 here
     * makes checkUpdates treat the area as stale whatever the server sends.
     */
    public static long courseLastUpdateDate;
    public static long folderLastUpdateDate;
    public static long likeCountLastUpdateDate;
    public static long bookmarkLastUpdateDate;
    public static long userLastUpdateDate;
    /**
     * Copied from Member.currentAppVersion by getUpdateDate rather than read from preferences.
     */
    public static int lastAppVersion;

    /**
     * Rebuilt whole by putJsontoCourseObject, which assigns the same map to
     * Course.fullCourseListArray. So, right after a rebuild, flags set through either name land on
     * the same Course objects. Keys are the course JSON keys parsed as ints.
     */
    public static HashMap<Integer, Course> updatedCourse = new HashMap<Integer,Course>();
    /**
     * Replaced whole by putJsontoOrgFolderObject, but only after every entry parses. Keys are the
     * folder JSON keys parsed as ints.
     */
    public static HashMap<Integer, Folder> updatedFolder = new HashMap<Integer,Folder>();
    /**
     * Filled together with updatedtag by putJsontoAllTag, one tid and one tag string per entry, in
     * the iteration order of the response's keys.
     */
    public static ArrayList<Integer> updatedtid = new ArrayList<Integer>();
    public static ArrayList<String> updatedtag = new ArrayList<String>();
    /**
     * Keyed by tid, so two entries with the same tid leave only the one read last.
     */
    public static HashMap<Integer, Bookmark> updatedAllTag = new HashMap<Integer, Bookmark>();
    /**
     * Tags the member has bookmarked, built from the profile's bookmarkedTags.
     * putTmpMemberToMember publishes this list as Bookmark.userBookmark.
     */
    public static ArrayList<Bookmark> updateUserBookmark = new ArrayList<Bookmark>();

    /**
     * Queue flags set by the stamp comparisons in checkUpdates and cleared at the start of the
     * matching update method. They are static, so a flag set through one instance is seen by every
     * instance.
     */
    private static boolean needUpdateCourse = false;
    private static boolean needUpdateFolder = false;
    private static boolean needUpdateBookmark = false;
    private static boolean needUpdateLike = false;
    private static boolean needUpdateUser = false;
    /**
     * Guard that makes updateCourse drop requests while a course refresh is in flight. It is
     * cleared when the fetch or parse fails in doInBackground, or in onPostExecute once conversion
     * has finished.
     */
    private static boolean updatingCourse = false;
    /**
     * True from the start of putJsontoCourseObject until it returns normally. updateCourse's
     * onPostExecute reads it, together with convertingCourseStarted, to decide whether to release
     * the guard.
     */
    private static boolean convertingCourse = false;
    private static boolean convertingCourseStarted = false;
    /**
     * Current stamps from this instance's last stamp check, left at 0 when the server omits a key.
     * The update methods save these values, so they must run on the instance that ran
     * checkUpdates. On a fresh instance they save 0, which the next check treats as stale.
     */
    private long likeCountCurrentUpdateDate = 0;
    private long folderCurrentUpdateDate = 0;
    private long courseCurrentUpdateDate = 0;
    private long bookmarkCurrentUpdateDate = 0;
    private long userCurrentUpdateDate = 0;
    private int currentAppVersion = 0;

    public UpdateUtil() { }

    /**
     * Runs the stamp check, then starts every queued refresh from onPostExecute on the main
     * thread. Each call starts one AsyncTask, so repeated calls can queue the same area more than
     * once, and only updateCourse drops duplicates.
     */
    public void checkUpdates(final Context context) {
        Log.i("checkUpdate", "UpdateUtil.checkUpdates called");
        new AsyncTask<Void, Void, Boolean>() {
            // Starts as an empty object. If the fetch below throws, none of the has() checks match
            // and the current stamps keep their previous values, which are 0 on a fresh instance,
            // so every area is then queued.
            JSONObject result_json = new JSONObject();
            JSONObject courseResult = new JSONObject();
            JSONObject folderResult = new JSONObject();
            JSONObject userResult = new JSONObject();
            JSONArray moduleArray = new JSONArray();
            @Override
            protected Boolean doInBackground(Void... params) {
                // Loads the stored stamps into the static fields before any comparison, so
                // onPostExecute compares against what the last successful refreshes saved.
                getUpdateDate(context);
                String checkUpdateURL = URLs.getVersionCheck();

                SharedPreferences sp_member = context.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
                SharedPreferences.Editor sp_editor = sp_member.edit();

                try {
                    // If either in-memory credential is empty, both are reloaded from preferences,
                    // falling back to "0" when absent. A null credential throws here and is caught
                    // below, leaving result_json empty.
                    if (Member.memberId.equals("") || Member.token.equals("")) {
                        Member.memberId = sp_member.getString("memberId", "0");
                        Member.token = sp_member.getString("token", "0");
                    }

                    Log.i("checkUpdate", "UpdateUtil.checkUpdates getJSON.doGet " + checkUpdateURL);
                    result_json = getJSON.doGet(checkUpdateURL, Member.memberId, Member.token);
                    Log.i("checkUpdate", "UpdateUtil.checkUpdates getJSON.doGet result received");
                } catch (Exception e) {
                        e.printStackTrace();
                }

                // Each stamp is overwritten only when its key is present. A value that cannot be
                // read as a number makes doInBackground return false, which sends onPostExecute to
                // the reset branch.
                try {
                    if (result_json.has("like")) {
                        likeCountCurrentUpdateDate = result_json.getLong("like");
                    }
                    if (result_json.has("folder")) {
                        folderCurrentUpdateDate = result_json.getLong("folder");
                    }
                    if (result_json.has("course")) {
                        courseCurrentUpdateDate = result_json.getLong("course");
                    }
                    if (result_json.has("tag")) {
                        bookmarkCurrentUpdateDate = result_json.getLong("tag");
                    }
                    if (result_json.has("user")) {
                        userCurrentUpdateDate = result_json.getLong("user");
                    }
                    if (result_json.has("android")) {
                        // The server's app version number, compared in onPostExecute against the
                        // version the member is running.
                        currentAppVersion = result_json.getInt("android");
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }	//doInBackground

            @Override
            protected void onPostExecute(Boolean result) {
                Log.i("checkUpdates", "UpdateUtil.onPostExecute called");
                if (result) {

                    // An area counts as current only when both stamps are equal and nonzero. For
                    // example, last 1000 and current 1000 skips, last 1000 and current 1200
                    // refreshes, and last 0 and current 0 refreshes. A course change also queues
                    // user, like and bookmark, because the rebuild creates fresh Course objects
                    // that lack the bookmark, enrol, like and like-count values those parsers set.
                    if ((courseCurrentUpdateDate==courseLastUpdateDate) && courseLastUpdateDate!=0 && courseCurrentUpdateDate!=0) {
                        // don't update
                        isUpdateCourseUpdateDate = false;
                    } else {
                        // need update
                        Log.i("UpdateUtil.onPost", "Course - need update Last vs Current: " + courseLastUpdateDate + " vs " + courseCurrentUpdateDate + " diff: "+(courseCurrentUpdateDate-courseLastUpdateDate));
                        needUpdateCourse = true;
                        needUpdateUser = true;
                        needUpdateLike = true;
                        needUpdateBookmark = true;
                    }
                    // A folder change queues every area, including course, so a folder refresh is
                    // followed by a full course rebuild.
                    if (folderCurrentUpdateDate==folderLastUpdateDate && folderLastUpdateDate!=0 && folderCurrentUpdateDate!=0) {
                        // don't update
                        isUpdateFolderUpdateDate = false;
                    } else {
                        // need update
                        Log.i("UpdateUtil.onPost", "Folder - need update - Last vs Current: " + folderLastUpdateDate + " & " + folderCurrentUpdateDate + " diff: "+(folderCurrentUpdateDate-folderLastUpdateDate));
                        needUpdateFolder = true;
                        needUpdateCourse = true;
                        needUpdateUser = true;
                        needUpdateLike = true;
                        needUpdateBookmark = true;
                    }
                    // A user change queues only the profile, which rewrites TmpMember and the
                    // flags on the existing course objects.
                    if (userCurrentUpdateDate==userLastUpdateDate && userLastUpdateDate!=0 && userCurrentUpdateDate!=0) {
                        // don't update
                        isUpdateUserUpdateDate = false;
                    } else {
                        // need update
                        Log.i("UpdateUtil.onPost", "User - need update - Last vs Current: " + userLastUpdateDate + " & " + userCurrentUpdateDate + " diff: "+(userCurrentUpdateDate-userLastUpdateDate));
                        needUpdateUser = true;
                    }
                    // Same rule as above with the nonzero checks in the other order. Both stamps
                    // must be nonzero for a match.
                    if (likeCountCurrentUpdateDate==likeCountLastUpdateDate && likeCountCurrentUpdateDate!=0 && likeCountLastUpdateDate!=0) {
                        // don't update
                        isUpdateLikeCountUpdateDate = false;
                    } else {
                        // need update
                        Log.i("UpdateUtil.onPost", "Like - need update - Last vs Current:" + likeCountLastUpdateDate + " & " + likeCountCurrentUpdateDate + " diff: "+(likeCountCurrentUpdateDate-likeCountLastUpdateDate));
                        needUpdateLike = true;
                    }
                    if (bookmarkCurrentUpdateDate==bookmarkLastUpdateDate && bookmarkLastUpdateDate!=0 && bookmarkCurrentUpdateDate!=0) {
                        // don't update
                        isUpdateBookmarkUpdateDate = false;
                    } else {
                        // need update
                        Log.i("UpdateUtil.onPost", "Bookmark - need update - Last vs Current: " + bookmarkLastUpdateDate + " & " + bookmarkCurrentUpdateDate + " diff: "+(bookmarkCurrentUpdateDate-bookmarkLastUpdateDate));
                        needUpdateBookmark = true;
                    }
                    // Strictly greater: an equal server version, or a missing "android" key that
                    // leaves 0, gives false.
                    if (currentAppVersion > Member.currentAppVersion) {
                        isAppVersionNeedUpdate = true;
                    } else {
                        isAppVersionNeedUpdate = false;
                    }

                    // Refreshes start in this fixed order, but each runs in its own AsyncTask, so
                    // this order does not by itself fix the order in which their results are
                    // applied.
                    if (needUpdateFolder) {
                        updateFolder(context);
                    }

                    if (needUpdateCourse) {
                        updateCourse(context);
                    }

                    if (needUpdateUser) {
                        updateUser(context);
                    }

                    if (needUpdateLike) {
                        updateLikeCount(context);
                    }

                    if (needUpdateBookmark) {
                        updateBookMark(context);
                    }
                } else {
                    // Reached when stamp parsing failed. The area flags are cleared, so the
                    // parsers write onto Course.fullCourseListArray. No refresh is started, and
                    // the queue flags keep whatever they held.
                    isUpdateCourseUpdateDate = false;
                    isUpdateFolderUpdateDate = false;
                    isUpdateBookmarkUpdateDate = false;
                    isUpdateLikeCountUpdateDate = false;
                    isAppVersionNeedUpdate = false;
                }
            }	//onPostExecute
        }.execute();	//new AsyncTask<Void, Void, Boolean>()
    }	//checkUpdates

    /**
     * Rebuilds the whole course map from the server and saves the course stamp with the raw JSON.
     * Only one course refresh runs at a time, and later calls are logged and dropped.
     */
    public void updateCourse(final Context context) {
        // Cleared even when the request is dropped below, so a dropped call is not retried from
        // this flag.
        needUpdateCourse = false;
        // Used only in the log lines, to pair a "called" entry with its matching "cancel" entry.
        final long requestTime = System.currentTimeMillis();
        Log.i("checkUpdate", "UpdateUtil.updateCourse called - " + requestTime);

        if (!updatingCourse) {
            // Set on the calling thread before the task starts, so a second call made before this
            // refresh finishes sees the guard and is dropped.
            updatingCourse = true;
            new AsyncTask<Void, Void, Boolean>() {
                JSONObject result_json = new JSONObject();
                @Override
                protected Boolean doInBackground(Void... params) {
                    String url = URLs.getCourseHashMap();
                    try {
                        result_json = getJSON.doGet(url, Member.memberId, Member.token);
                    } catch (Exception e) {
                        Log.i("checkUpdate", "UpdateUtil.updateCourse getJSON.doGet exception: " + e.getMessage());
                        // The guard is released here because onPostExecute releases it only after
                        // a conversion that finished. Without this, a failed fetch would block
                        // every later course refresh.
                        updatingCourse = false;
                        e.printStackTrace();
                        return false;
                    }
                    try {
                        // Photo and product flags are computed against the stored
                        // courseLastUpdateDate.
                        putJsontoCourseObject(result_json, courseLastUpdateDate, context);
                    } catch (JSONException e) {
                        Log.i("checkUpdate", "UpdateUtil.updateCourse putJsonToCourseObject exception: " + e.getMessage());
                        updatingCourse = false;
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        // Saving the current stamp makes the next check see the course area as up
                        // to date. The raw JSON is stored under "CourseJsonStorage" next to it.
                        SharedPreferences sp = context.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putLong("CourseLastUpdate", courseCurrentUpdateDate);
                        editor.putString("CourseJsonStorage", result_json.toString());
                        editor.commit();
                        // Set only after the commit, so the profile and like-count parsers switch
                        // to updatedCourse only once the new map and stamp are both in place.
                        isUpdateCourseUpdateDate = true;
                    } else {
                        isUpdateCourseUpdateDate = false;
                    }
                    // Both conditions hold after putJsontoCourseObject returns normally: it sets
                    // convertingCourseStarted on entry and clears convertingCourse on exit. The
                    // guard and the started flag are then reset together, so the next updateCourse
                    // call can proceed.
                    if (!convertingCourse && convertingCourseStarted) {
                        Log.i("checkUpdate", "UpdateUtil.updateCourse putJsonToCourseObject DONE");
                        updatingCourse = false;
                        convertingCourseStarted = false;
                    }
                }
            }.execute();
        } else {
            Log.i("checkUpdate", "UpdateUtil.updateCourse is updating, cancel this request - " + requestTime);
        }
    }

    /**
     * Rebuilds updatedFolder from the server's folder map, then saves the folder stamp and raw
     * JSON. A fetch or parse failure returns false, so the old stamp stays and the next check
     * still sees a mismatch.
     */
    public void updateFolder(final Context context) {
        needUpdateFolder = false;
        new AsyncTask<Void, Void, Boolean>() {
            JSONObject result_json = new JSONObject();
            @Override
            protected Boolean doInBackground(Void... params) {
                String url = URLs.getFolderHashMap();
                try {
                    Log.i("MemberId reg by  FB",Member.memberId);
                    result_json = getJSON.doGet(url, Member.memberId, Member.token);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                try {
                    // Any missing required folder field throws here. updatedFolder keeps its
                    // previous map because it is assigned only after the whole loop.
                    putJsontoOrgFolderObject(result_json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    SharedPreferences sp = context.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong("FolderLastUpdate", folderCurrentUpdateDate);
                    editor.putString("FolderJsonStorage", result_json.toString());
                    editor.commit();
                    isUpdateFolderUpdateDate = true;
                } else {
                    isUpdateFolderUpdateDate = false;
                }
            }
        }.execute();
    }

    /**
     * Fetches the member profile and applies it through putJsontoUserObject on the background
     * thread, then saves the user stamp and raw JSON.
     */
    public void updateUser(final Context context) {
        needUpdateUser = false;
        new AsyncTask<Void, Void, Boolean>() {
            JSONObject result_json = new JSONObject();
            @Override
            protected Boolean doInBackground(Void... params) {
                String url = URLs.getUserProfile();
                try {
                    Log.i("UpdateUtil.updateUser", "MemberId: " + Member.memberId);
                    result_json = getJSON.doGet(url, Member.memberId, Member.token);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                // Waits for course data before applying the profile, because the parser sets flags
                // on course objects. It polls every 5 seconds for i from 1 to 19, so it waits at
                // most about 95 seconds, then parses whether or not the data is ready.
                if (result_json != null) {
                    if (!IndexActivity.isCourseDataReady) {
                        for (int i=1; i<20; i++) {
                            SystemClock.sleep(5000);
                            Log.i("UpdateUtil.updateUser", "waiting for IndexActivity.isCourseDataReady " + i);
                            if (IndexActivity.isCourseDataReady) {
                                break;
                            }
                        }
                    }
                    putJsontoUserObject(result_json);
                }
                // Returns true even when the fetch gave null. onPostExecute checks result_json for
                // null again before saving anything.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result && result_json!=null) {
                    SharedPreferences sp = context.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong("UserLastUpdate", userCurrentUpdateDate);
                    editor.putString("UserJsonStorage", result_json.toString());
                    editor.commit();
                    isUpdateUserUpdateDate = true;
                } else {
                    isUpdateUserUpdateDate = false;
                }
            }
        }.execute();
    }

    /**
     * Rebuilds the full tag list with updatedtid, updatedtag and updatedAllTag, then saves its
     * stamp under the "Keyword" preference keys. The stamp comes from the "tag" entry of the stamp
     * check.
     */
    public void updateBookMark(final Context context) {
        needUpdateBookmark = false;
        new AsyncTask<Void, Void, Boolean>() {
            JSONObject result_json = new JSONObject();
            @Override
            protected Boolean doInBackground(Void... params) {
                String url = URLs.getAllBookmark();
                try {
                    Log.i("MemberId reg by  FB",Member.memberId);
                    result_json = getJSON.doGet(url, Member.memberId, Member.token);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                // Per-entry errors are swallowed inside putJsontoAllTag, so only a fetch failure
                // keeps the stamp from being saved.
                putJsontoAllTag(result_json);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    SharedPreferences sp = context.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong("KeywordLastUpdate", bookmarkCurrentUpdateDate);
                    editor.putString("KeywordJsonStorage", result_json.toString());
                    editor.commit();
                    isUpdateBookmarkUpdateDate = true;
                } else {
                    isUpdateBookmarkUpdateDate = false;
                }
            }
        }.execute();
    }

    /**
     * Applies per-course like counts onto the course objects and saves the like stamp with the raw
     * JSON.
     */
    public void updateLikeCount(final Context context) {
        needUpdateLike = false;
        new AsyncTask<Void, Void, Boolean>() {
            JSONObject result_json = new JSONObject();
            @Override
            protected Boolean doInBackground(Void... params) {
                String url = URLs.getLikeCount();
                try {
                    result_json = getJSON.doGet(url, Member.memberId, Member.token);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                // Counts for courses not present in the chosen map, and keys that are not
                // integers, are silently skipped, and the task still reports success.
                putJsontoCourseCountLike(result_json);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    SharedPreferences sp = context.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong("LikeLastUpdate", likeCountCurrentUpdateDate);
                    editor.putString("LikeJsonStorage", result_json.toString());
                    editor.commit();
                    isUpdateLikeCountUpdateDate = true;
                } else {
                    isUpdateLikeCountUpdateDate = false;
                }
            }
        }.execute();
    }

    /**
     * Reads the five stored stamps into the static fields, with 0 for any missing key so that area
     * is refreshed. The app version comes from Member rather than from preferences.
     */
    public static void getUpdateDate(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
        courseLastUpdateDate = sp.getLong("CourseLastUpdate", 0);
        folderLastUpdateDate = sp.getLong("FolderLastUpdate", 0);
        likeCountLastUpdateDate = sp.getLong("LikeLastUpdate", 0);
        bookmarkLastUpdateDate = sp.getLong("KeywordLastUpdate", 0);
        userLastUpdateDate = sp.getLong("UserLastUpdate", 0);
        lastAppVersion = Member.currentAppVersion;
    }

    /**
     * Builds a course map keyed by the numeric JSON key. It replaces Course.fullCourseListArray
     * and updatedCourse as whole objects, then stores a serialized copy in "ValriLio_CourseList".
     * Any missing required field throws and aborts the whole rebuild, so the previous map stays in
     * place.
     */
    private void putJsontoCourseObject(JSONObject json, long UpdateDate, Context context) throws JSONException {
        // Set before any parsing so that updateCourse's onPostExecute can tell the conversion
        // began. convertingCourse is cleared only at the very end.
        convertingCourse = true;
        convertingCourseStarted = true;
        JSONObject tempJSON;
        HashMap<Integer,Course> courseHM = new HashMap<Integer,Course>();
        // Each key must be a course id in integer form, because it is parsed at the end of the
        // loop to key the map. Each value must be a JSON object, because of the cast below.
        Iterator<?> keys_course = json.keys();
        while (keys_course.hasNext()) {
            String key = (String) keys_course.next();
            tempJSON = (JSONObject) json.get(key);
            Course course = new Course();
            course.setCatId(tempJSON.getInt("catId"));
            course.setCid(tempJSON.getInt("cid"));
            course.setDescription(tempJSON.getString("description"));
            course.setElectiveOrComplusory(tempJSON.getString("ctype"));
            course.setImgUrl(tempJSON.getString("imgUrl"));
            course.setImgWideUrl(tempJSON.getString("imgWideUrl"));
            course.setFilename(tempJSON.getString("filename"));
            course.setFilenameWide(tempJSON.getString("filenameWide"));
            course.setIsPrivateType(tempJSON.getString("privateType"));
            course.setName(tempJSON.getString("name"));
            course.setUpdateDate(tempJSON.getLong("updateDate"));

                // With UpdateDate 0 every course photo is flagged. Otherwise a course stamp at or
                // after the stored one flags it: with a stored 500, a course at 500 gives true and
                // one at 499 gives false. A negative stored stamp matches no branch, so the Course
                // default remains.
                if(UpdateDate==0){
                    course.setIsPhotoNeedUpdate(true);
                }else if((tempJSON.getLong("updateDate")>=UpdateDate)&&(UpdateDate>0)) {
                    course.setIsPhotoNeedUpdate(true);
                }else if((tempJSON.getLong("updateDate")<UpdateDate)&&(UpdateDate>0)){
                    course.setIsPhotoNeedUpdate(false);
                }

            course.setCreateDate(tempJSON.getLong("createDate"));
            course.setPublishDate(tempJSON.getLong("publishDate"));
            course.setCatRGB(tempJSON.getString("catRGB"));
            course.setCatName(tempJSON.getString("catName"));
            course.setOrgName(tempJSON.getString("orgName"));
            // A reading value of 0 gives false, and any other integer gives true.
            if (tempJSON.getInt("reading") == 0 ) {
                course.setIsReading(false);
            } else {
                course.setIsReading(true);
            }

            // all modules
            ArrayList<Module> modules = new ArrayList<Module>();
            JSONArray moduleArray = new JSONArray();
            // "classes" is required. A course without it throws and aborts the whole rebuild.
            moduleArray = tempJSON.getJSONArray("classes");
            Module module;
            for(int i=0 ; i < moduleArray.length() ; i++){
                module = new Module();
                module.setMid(moduleArray.getJSONObject(i).getInt("mid"));	//mid
                module.setDescription(moduleArray.getJSONObject(i).getString("description"));	//description
                module.setName(moduleArray.getJSONObject(i).getString("name"));	//name

                // all products
                ArrayList<Product> products = new ArrayList<Product>();
                JSONArray productArray = new JSONArray();
                productArray = moduleArray.getJSONObject(i).getJSONArray("products");
                Product product;
                for(int j=0 ; j < productArray.length() ; j++){
                    product = new Product();
                    product.setName(productArray.getJSONObject(j).getString("name"));	//product name
                    product.setPid(productArray.getJSONObject(j).getInt("pid"));	//product pid
                    product.setDescription(productArray.getJSONObject(j).getString("description"));	//description
                    product.setImgURL(productArray.getJSONObject(j).getString("imgUrl"));	//imgUrl
                    product.setUpdateDate(productArray.getJSONObject(j).getLong("updateDate"));	//updateDate

                    //need to update product photo ?
                    if(productArray.getJSONObject(j).getLong("updateDate")>UpdateUtil.courseLastUpdateDate){
                        product.setNeedUpdate(true);
                    }
                    products.add(product);
                }
                module.setProductList(products);

                ArrayList<Bookmark> keywords = new ArrayList<Bookmark>();
                JSONArray keyWordArray = new JSONArray();
                // Keywords are optional. Any failure here is only logged, and because the list is
                // set after the loop, a module with a bad keyword gets no keyword list at all
                // instead of a partial one.
                try {
                    keyWordArray = moduleArray.getJSONObject(i).getJSONArray("keywords");
                    Bookmark keyword;
                    for (int k = 0 ; k < keyWordArray.length() ; k++) {
                        keyword = new Bookmark();
                        keyword.setTag(keyWordArray.getJSONObject(k).getString("tag"));	//tag
                        keyword.setTid(keyWordArray.getJSONObject(k).getInt("tid"));
                        keyword.setTagDesc(keyWordArray.getJSONObject(k).getString("description"));
                        keywords.add(keyword);
                    }
                    module.setKeyWordsList(keywords);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //file path
                if( (moduleArray.getJSONObject(i).getString("path")!=null)&&
                    !moduleArray.getJSONObject(i).getString("path").equals("")){
                        module.setPath(moduleArray.getJSONObject(i).getString("path"));
                }else{
                    //photo URL Array
                    JSONArray photoArray = moduleArray.getJSONObject(i).getJSONArray("photoURL");
                    ArrayList<String> photoList = new ArrayList<String>();
                    for(int k=0 ; k < photoArray.length() ; k++){
                        photoList.add(photoArray.getString(k));
                        Log.i("Module Image URL",photoArray.getString(k)) ;
                    }
                    module.setPhotoURLList(photoList);	//photoURL
                }

                // "images" is required even when empty. A non-empty array is mapped by Gson into
                // Image objects, field by field.
                if(moduleArray.getJSONObject(i).getJSONArray("images").length()>0){
                    JSONArray imageArray = moduleArray.getJSONObject(i).getJSONArray("images");
                    ArrayList<Image> imageList = new ArrayList<Image>();
                    Gson gson = new Gson();
                    imageList = gson.fromJson(imageArray.toString(), new TypeToken<ArrayList<Image>>(){}.getType());
                    module.setImages(imageList);
                }
                modules.add(module);
            }
            course.setModuleList(modules);
            // The module count is stored on the course. putJsontoUserObject uses it as the loop
            // bound when applying module scores.
            course.setModuleListSize(modules.size());

            courseHM.put(Integer.parseInt(key), course);
        }	//while
        // Both static names now point at this one map, and the previous map is dropped only here,
        // after every course parsed.
        Course.fullCourseListArray = courseHM;
        updatedCourse = courseHM;
        SharedPreferences sharedPreferences= context.getSharedPreferences("ValriLio_CourseList", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stores a Base64 form of the Java-serialized map in its own preferences file. If
        // serialization fails, convertObjToString returns an empty string and that is what gets
        // stored.
        editor.putString("fullCourseListArray", convertObjToString(courseHM));
        editor.commit();
        // Cleared only on normal return. If any step above throws, it stays true, and
        // updateCourse's onPostExecute then does not reset the guard.
        convertingCourse = false;
    }

    /**
     * Serializes an object with Java serialization and returns the bytes as Base64 text. Any
     * exception gives an empty string instead of throwing.
     */
    private String convertObjToString(Serializable o) {
        String ret;
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream( baos );
            oos.writeObject( o );
            // ObjectOutputStream buffers internally, so without this flush the byte array could
            // miss the end of the stream.
            oos.flush();
            ret = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch ( Exception e ) {
            Log.e( "LoginActivity", "convertObjToString Exception: " + e.getMessage() );
            e.printStackTrace();
            ret = "";
        }
        // Each stream is closed in its own try, so a failure closing one does not stop the other
        // from being closed. Close errors are ignored.
        try {
            if (oos != null) oos.close();
        } catch ( Exception ignore ) {
        }
        try {
            if (baos != null) baos.close();
        } catch ( Exception ignore ) {
        }
        return ret;
    }

    /**
     * Parses the organisation folder map into Folder objects keyed by the JSON key. Every field
     * read with get throws when missing and aborts the whole rebuild. Localized titles beyond cn,
     * en and tw use optString and become empty strings when absent.
     */
    public static void putJsontoOrgFolderObject(JSONObject json) throws JSONException {
        JSONObject tempJSON;
        HashMap<Integer,Folder> folderList = new HashMap<Integer,Folder>();
        Iterator<?> keys_folder = json.keys();
        while (keys_folder.hasNext()) {
            String key = (String) keys_folder.next();
            tempJSON = (JSONObject) json.get(key);
            Folder folder = new Folder();

            // canDelete
            folder.setCanDelete(tempJSON.getInt("canDelete"));

            // folderId
            folder.setFolderId(tempJSON.getInt("folderId"));

            // title
            folder.setName(tempJSON.getString("title"));
            folder.setRanking(tempJSON.getInt("ranking"));
            folder.setSize(tempJSON.getInt("size"));
            folder.setType(tempJSON.getString("type_"));

            // localized titles
            folder.setName_cn(tempJSON.getString("title_cn"));
            folder.setName_en(tempJSON.getString("title_en"));
            folder.setName_tw(tempJSON.getString("title_tw"));
            // optString yields an empty string for a missing title, so these languages never abort
            // the rebuild.
            folder.setName_th(tempJSON.optString("title_th"));
            folder.setName_ro(tempJSON.optString("title_ro"));
            folder.setName_es(tempJSON.optString("title_es"));
            folder.setName_pt(tempJSON.optString("title_pt"));
            folder.setName_de(tempJSON.optString("title_de"));
            folder.setName_fr(tempJSON.optString("title_fr"));
            folder.setName_it(tempJSON.optString("title_it"));
            folder.setName_cs(tempJSON.optString("title_cs"));
            folder.setName_sk(tempJSON.optString("title_sk"));
            folder.setName_hu(tempJSON.optString("title_hu"));
            folder.setName_ru(tempJSON.optString("title_ru"));
            folder.setName_lt(tempJSON.optString("title_lt"));	// lithuanian
            folder.setName_lv(tempJSON.optString("title_lv"));	// latvian
            folder.setName_vi(tempJSON.optString("title_vi"));	// vietnamese

            // parentId and catRGB are required, unlike the optional titles above.
            folder.setParentFolderId(tempJSON.getInt("parentId"));
            folder.setCatRGB(tempJSON.getString("catRGB"));

            // childCourses
            JSONArray childcourse = new JSONArray();
            ArrayList<Integer> childcourses = new ArrayList<Integer>();
            // "childCourses" and "childFolders" are both required arrays, though either may be
            // empty.
            childcourse = tempJSON.getJSONArray("childCourses");

            Log.i("fid",""+folder.getFolderId());
            Log.i("course size",""+childcourse.length());


            // A folder with courses gets type COURSE. If it also has child folders, the block below
            // overwrites this with FOLDER. A folder with neither keeps the Folder default type and null
            // child lists.
            if(childcourse.length() > 0) {
                for(int i = 0; i < childcourse.length() ; i++){
                    childcourses.add(childcourse.getInt(i));
                }
                folder.setChildCourses(childcourses);
                folder.setThisFolderType(Folder.COURSE);	// folder holds courses
            }

            // childFolders
            JSONArray childfolder = new JSONArray();
            ArrayList<Integer> childfolders = new ArrayList<Integer>();
            childfolder = tempJSON.getJSONArray("childFolders");

            Log.i("fid",""+folder.getFolderId());
            Log.i("folder size",""+childfolder.length());

            // Runs after the course block, so a folder with both child courses and child folders
            // ends up typed FOLDER, with both lists set.
            if(childfolder.length() > 0) {
                for(int i = 0; i < childfolder.length() ; i++){
                    childfolders.add(childfolder.getInt(i));
                }
                folder.setChildFolders(childfolders);
                folder.setThisFolderType(Folder.FOLDER);	// folder holds sub-folders
            }

            // The key must be an integer string. A non-numeric key throws NumberFormatException,
            // which the JSONException handlers in updateFolder do not catch.
            folderList.put(Integer.parseInt(key),folder);
        }	//while (has next)

        // Replaced only after every entry parsed, so readers never see a partly built folder map.
        updatedFolder = folderList;
    }	//putJsontoOrgFolderObject

    /**
     * Applies the profile section by section into TmpMember, and sets bookmark, enrol and like
     * flags on course objects. Each section catches its own errors so one bad section does not
     * stop the rest. A missing array or object reads as empty.
     */
    public static void putJsontoUserObject(JSONObject json){
        // Takes the user profile, in which every section is optional; json may be null, which the
        // first sections tolerate.
        JSONObject tempJSON = new JSONObject();
        JSONArray tempArray = new JSONArray();
        JSONObject moduleJSON = new JSONObject();
        ArrayList<Integer> cid = new ArrayList<Integer>();
        // BookmarkedCourse
        tempArray = new JSONArray();
        try {
            // A null json throws NullPointerException here. It is caught just below, so tempArray
            // stays empty and the loop adds nothing.
            tempArray = json.getJSONArray("bookmarkedCourses");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {

        }
        cid = new ArrayList<Integer>();
        for(int i = 0; tempArray!=null &&i < tempArray.length(); i++){
            try {
                cid.add(tempArray.getInt(i));

                // If the last course refresh succeeded, the flag goes on updatedCourse; otherwise
                // it goes on Course.fullCourseListArray. After a rebuild both name the same map.
                // Ids with no matching course are still kept in the list.
                if(isUpdateCourseUpdateDate){
                    if(updatedCourse.get(tempArray.getInt(i))!=null){
                        updatedCourse.get(tempArray.getInt(i)).setIsBookmarked(true);
                    }
                }else{
                    if(Course.fullCourseListArray !=null &&Course.fullCourseListArray.get(tempArray.getInt(i))!=null){
                        Course.fullCourseListArray.get(tempArray.getInt(i)).setIsBookmarked(true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        TmpMember.bookmarkedCourses = cid;

        // enrolledCourse
        tempArray = new JSONArray();
        try {
            // A missing key throws JSONException and is caught below, so tempArray stays an empty
            // array.
            if (json != null && json.getJSONArray("enrolledCourses") != null) {
                tempArray = json.getJSONArray("enrolledCourses");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cid = new ArrayList<Integer>();
        for(int i = 0; i < tempArray.length(); i++){
            try {
                cid.add(tempArray.getInt(i));

                if(isUpdateCourseUpdateDate){
                    if(updatedCourse.get(tempArray.getInt(i))!=null){
                        updatedCourse.get(tempArray.getInt(i)).setIsEnrolled(true);
                    }
                }else{
                    if(Course.fullCourseListArray !=null &&Course.fullCourseListArray.get(tempArray.getInt(i))!=null){
                        Course.fullCourseListArray.get(tempArray.getInt(i)).setIsEnrolled(true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {

            }
        }
        TmpMember.enrolledCourses = cid;

        // likeCount
        tempArray = new JSONArray();
        try {
            // A missing key leaves the empty array, so no course is marked liked and
            // TmpMember.likedCourses becomes an empty list.
            tempArray = json.getJSONArray("likedCourses");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        cid = new ArrayList<Integer>();
        for(int i = 0; i < tempArray.length(); i++){
            try {
                cid.add(tempArray.getInt(i));
                if(isUpdateCourseUpdateDate){
                    if(updatedCourse.get(tempArray.getInt(i))!=null){
                        updatedCourse.get(tempArray.getInt(i)).setIsLike(true);
                    }
                }else{
                    if(Course.fullCourseListArray !=null &&Course.fullCourseListArray.get(tempArray.getInt(i))!=null){
                        Course.fullCourseListArray.get(tempArray.getInt(i)).setIsLike(true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        TmpMember.likedCourses= cid;

        // courseCredits
        HashMap<Integer,Integer> credits = new HashMap<Integer,Integer>();
        tempJSON = new JSONObject();
        try {
            tempJSON = json.getJSONObject("courseCredits");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Iterator<?> it = tempJSON.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            try {
                credits.put(Integer.parseInt(key),tempJSON.getInt(key));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }	//while (courseCredits)
        TmpMember.courseCredits = credits;

        // bookmarkedTags
        HashMap<Integer,String> bookmarkedtags = new HashMap<Integer,String>();
        tempJSON = new JSONObject();
        try {
            tempJSON = json.getJSONObject("bookmarkedTags");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Iterator<?> priv = tempJSON.keys();
        ArrayList<Bookmark> bookmarkArray = new ArrayList<Bookmark>();
        while (priv.hasNext()) {
            String key = (String) priv.next();
            try {
                bookmarkedtags.put(Integer.parseInt(key),tempJSON.getJSONObject(key).getString("tag"));
                Bookmark oneBookmark = new Bookmark();
                oneBookmark.setTid(tempJSON.getJSONObject(key).getInt("tid"));
                oneBookmark.setTag(tempJSON.getJSONObject(key).getString("tag"));
                oneBookmark.setTagDesc(tempJSON.getJSONObject(key).getString("description"));
                oneBookmark.setIsBookmarked(true);
                bookmarkArray.add(oneBookmark);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }	//while(tags)
        updateUserBookmark = bookmarkArray;
        TmpMember.bookmarkedTags = bookmarkedtags;

        // coursePrivateSetting
        HashMap<Integer,Boolean> privSettings = new HashMap<Integer,Boolean>();
        tempJSON = new JSONObject();
        try {
            tempJSON = json.getJSONObject("coursePrivateSetting");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        priv = tempJSON.keys();
        while (priv.hasNext()) {
            String key = (String) priv.next();
            try {
                // Only the exact string "Y" means private. Any other value, such as "N" or "y", is
                // stored as false.
                if (tempJSON.getString(key).equals("Y"))
                    privSettings.put(Integer.parseInt(key),true);
                else
                    privSettings.put(Integer.parseInt(key),false);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }	//while(coursePrivateSetting)
        TmpMember.coursePrivateSetting = privSettings;

        // courseScores
        HashMap<Integer,Double> courseScores = new HashMap<Integer,Double>();
        tempJSON = new JSONObject();
        try {
            tempJSON = json.getJSONObject("courseScores");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Iterator<?> score = tempJSON.keys();
        while (score.hasNext()) {
            String key = (String) score.next();
            try {
                courseScores.put(Integer.parseInt(key),tempJSON.getDouble(key));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }	//while(courseScores)
        TmpMember.courseScores = courseScores;

        // moduleScores
        tempJSON = new JSONObject();
        try {
            tempJSON = json.getJSONObject("moduleScores");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each key is a course id that maps to an object of module id to score. A bad inner object
        // gives that course no scores.
        Iterator<?> moduleScore = tempJSON.keys();
        while (moduleScore.hasNext()) {
            String key = (String) moduleScore.next();
            moduleJSON = new JSONObject();
            try {
                moduleJSON = tempJSON.getJSONObject(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Iterator<?> mscore = moduleJSON.keys();
            HashMap<Integer,Double> moduleScores = new HashMap<Integer,Double>();
            while (mscore.hasNext()) {
                String k = (String) mscore.next();
                try {
                    moduleScores.put(Integer.parseInt(k),moduleJSON.getDouble(k));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }	//while(module_score)
            // Scores apply only to courses present in both updatedCourse and
            // Course.fullCourseListArray. Each module's mid is looked up in the inner map: a
            // module with mid 7 and an inner entry "7": 3.5 gets score 3.5. Modules with no entry
            // keep their current score.
            try {
                int courseID = Integer.parseInt(key);
                if (updatedCourse != null && updatedCourse.get(courseID)!=null && Course.fullCourseListArray!=null){
                    if(Course.fullCourseListArray !=null && Course.fullCourseListArray.get(courseID)!=null){
                        // The loop bound comes from whichever map isUpdateCourseUpdateDate
                        // selects, while the mid is always read from Course.fullCourseListArray.
                        // Index errors from a mismatch other than a null are not caught by the
                        // handlers here.
                        for(int i =0;i<(isUpdateCourseUpdateDate?updatedCourse.get(courseID).getModuleListSize():Course.fullCourseListArray.get(courseID).getModuleListSize());i++){
                            try {
                                Double moudleScore = moduleScores.get(Course.fullCourseListArray.get(courseID).getModuleList().get(i).getMid());
                                if(moudleScore!=null){
                                    if(isUpdateCourseUpdateDate){
                                        updatedCourse.get(courseID).getModuleList().get(i).setModuleScore(moudleScore);
                                    }
                                    else
                                        Course.fullCourseListArray.get(courseID).getModuleList().get(i).setModuleScore(moudleScore);
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }	//while(moduleScore)


        tempJSON = new JSONObject();
        try {
            // The member's own folders. A missing key leaves an empty object, so
            // TmpMember.userIndexFolders becomes an empty map.
            tempJSON = json.getJSONObject("folders");
            Log.i("getJson user folder", tempJSON.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<Integer,Folder> userIndexFolders = new HashMap<Integer,Folder>();
        Log.i("putJsontoUserObject","TmpMember.userIndexFolders size: "+TmpMember.userIndexFolders.size() );
        Iterator<?> folder = tempJSON.keys();
        while (folder.hasNext()) {
            String key = (String) folder.next();
            Log.i("user Folder keys",key);
            JSONObject indexFolder = new JSONObject();
            try {
                // An entry that is not an object leaves indexFolder empty. The first getInt in the
                // next block then throws, and the folder keeps Folder's defaults for every field.
                indexFolder = (JSONObject) tempJSON.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Folder userFolder = new Folder();
            // Unlike putJsontoOrgFolderObject, a missing field here stops only the remaining
            // fields of this block. Fields already set stay set, and the folder is still added.
            try {
                userFolder.setCanDelete(indexFolder.getInt("canDelete"));
                userFolder.setFolderId(indexFolder.getInt("folderId"));
                userFolder.setName(indexFolder.getString("title"));

                userFolder.setName_cn(indexFolder.getString("title_cn"));
                userFolder.setName_en(indexFolder.getString("title_en"));
                userFolder.setName_tw(indexFolder.getString("title_tw"));
                userFolder.setName_th(indexFolder.optString("title_th"));
                userFolder.setName_ro(indexFolder.optString("title_ro"));
                userFolder.setName_es(indexFolder.optString("title_es"));
                userFolder.setName_pt(indexFolder.optString("title_pt"));
                userFolder.setName_de(indexFolder.optString("title_de"));
                userFolder.setName_fr(indexFolder.optString("title_fr"));
                userFolder.setName_it(indexFolder.optString("title_it"));
                userFolder.setName_cs(indexFolder.optString("title_cs"));
                userFolder.setName_sk(indexFolder.optString("title_sk"));
                userFolder.setName_hu(indexFolder.optString("title_hu"));
                userFolder.setName_ru(indexFolder.optString("title_ru"));
                userFolder.setName_lt(indexFolder.optString("title_lt"));	// lithuanian
                userFolder.setName_lv(indexFolder.optString("title_lv"));	// latvian
                userFolder.setName_vi(indexFolder.optString("title_vi"));	// vietnamese

                userFolder.setRanking(indexFolder.getInt("ranking"));
                Log.i("user folder size", indexFolder.getInt("size")+"");

                userFolder.setSize(indexFolder.getInt("size"));
                userFolder.setType(indexFolder.getString("type_"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // get all child courses
            cid = new ArrayList<Integer>();
            tempArray = new JSONArray();
            try {
                tempArray = indexFolder.getJSONArray("childCourses");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Child lists are set to empty lists when the array is missing or empty, and no folder
            // type is assigned here, unlike the organisation folders.
            if(tempArray.length() > 0){
                for(int i = 0; i < tempArray.length(); i++){
                    try {
                        cid.add(tempArray.getInt(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                userFolder.setChildCourses(cid);
            }else{
                userFolder.setChildCourses(new ArrayList<Integer>());
            }

            // get all child folders
            ArrayList<Integer> fid = new ArrayList<Integer>();
            tempArray = new JSONArray();
            try {
                tempArray = indexFolder.getJSONArray("childFolders");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(tempArray.length() > 0){
                for(int i = 0; i < tempArray.length(); i++){
                    try {
                        fid.add(tempArray.getInt(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                userFolder.setChildFolders(fid);
            }else{
                userFolder.setChildFolders(new ArrayList<Integer>());
            }
            Log.i("putJsontoUserObject","TmpMember.userIndexFolders size 0: "+TmpMember.userIndexFolders.size() );
            // The key must be an integer string. A non-numeric key throws NumberFormatException,
            // which none of the handlers in this method catch.
            userIndexFolders.put(Integer.parseInt(key), userFolder);		// add user folder under its JSON key
            Log.i("putJsontoUserObject","TmpMember.userIndexFolders size 1: "+TmpMember.userIndexFolders.size() );
        }	//while (user's folder)
        // The previous map is replaced only after every user folder has been added.
        TmpMember.userIndexFolders = userIndexFolders;				// copy all user's folders into global variable




        // All scalar fields share one try: the first missing one stops the rest. Fields read
        // before it take the new values, and those after it keep their old TmpMember values.
        // favFolderId is written straight to Folder, not to TmpMember.
        try {
            TmpMember.email = json.getString("email");
            TmpMember.employeeId = json.getString("employeeId");
            TmpMember.fbId = json.getString("fbId");
            TmpMember.lastLogin = json.getString("lastLogin");
            TmpMember.memberId = json.getString("memberId");
            Folder.myFavourFolder = json.getInt("favFolderId");

            // Six scores are read as doubles from the nested spiderList object, which is required
            // for these fields and for every field after them.
            JSONObject spiderList = json.getJSONObject("spiderList");
            TmpMember.dperfectionist = spiderList.getDouble("Perfectionist");
            TmpMember.dachiever = spiderList.getDouble("Achiever");
            TmpMember.dexplorer = spiderList.getDouble("Explorer");
            TmpMember.defficient = spiderList.getDouble("Efficient");
            TmpMember.dconsistency = spiderList.getDouble("Consistency");
            TmpMember.dhelper = spiderList.getDouble("Helper");

            TmpMember.gpa = json.getString("gpa");
            TmpMember.ccount = json.getInt("ccount");
            TmpMember.ecount = json.getInt("ecount");
            TmpMember.comReq = json.getInt("comReq");
            TmpMember.eleReq = json.getInt("eleReq");
            TmpMember.progressBlock = json.getInt("progressBlock");
            // The server value is lowered by one when positive: 3 becomes 2, and 0 stays 0.
            if(TmpMember.progressBlock > 0)
                TmpMember.progressBlock -= 1;
            TmpMember.progressStar = json.getInt("progressStar");
            TmpMember.ranking = json.getInt("ranking");
            TmpMember.reqMsg = json.getString("reqMsg");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes an object mapping course id strings to like counts and writes each count onto the
     * course in the map chosen by isUpdateCourseUpdateDate. A null json does nothing.
     */
    public static void putJsontoCourseCountLike(JSONObject json){
        if(json!=null){
            Log.i("Like Count", json.toString());
            Iterator<?> keys_like = json.keys();
            while (keys_like.hasNext()) {
                String key = (String) keys_like.next();

                try {
                    if(isUpdateCourseUpdateDate){
                        // A course missing from the map throws NullPointerException, and a
                        // non-numeric key throws NumberFormatException. Both are swallowed
                        // silently, so that count is skipped.
                        updatedCourse.get(Integer.parseInt(key)).setLikeCount(json.getInt(key));
                    }else{
                        Course.fullCourseListArray.get(Integer.parseInt(key)).setLikeCount(json.getInt(key));
                    }
                } catch (NumberFormatException e) {
                } catch (NullPointerException e){
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }	//while (each course)
        }
    }	//putJsontoCourseCountLike

    /**
     * Builds the full tag list from an object whose values each carry tid, tag and description. It
     * marks a tag bookmarked when Member.bookmarkedTags already holds its tid. That is the profile
     * last published by putTmpMemberToMember, not the one in TmpMember.
     */
    private static void putJsontoAllTag(JSONObject json) {
        if(json!=null){
            ArrayList<Integer> tidTemp = new ArrayList<Integer>();
            ArrayList<String> tagTemp = new ArrayList<String>();
            HashMap<Integer,Bookmark> allTagTMP = new HashMap<Integer,Bookmark>();
            Iterator<?> keys_tag = json.keys();
            while (keys_tag.hasNext()) {
                String key = (String) keys_tag.next();
                try {
                    // tid and tag are added to the lists before the Bookmark is built, so an entry
                    // missing "description" still appears in updatedtid and updatedtag but not in
                    // updatedAllTag.
                    tidTemp.add(json.getJSONObject(key).getInt("tid"));
                    tagTemp.add(json.getJSONObject(key).getString("tag"));
                    Bookmark eachTag = new Bookmark();
                    eachTag.setTid(json.getJSONObject(key).getInt("tid"));
                    eachTag.setTag(json.getJSONObject(key).getString("tag"));
                    eachTag.setTagDesc(json.getJSONObject(key).getString("description"));
                    try{
                        // If Member.bookmarkedTags is null, the NullPointerException is swallowed
                        // and the tag is kept as not bookmarked.
                        if(Member.bookmarkedTags.get(json.getJSONObject(key).getInt("tid"))!=null){
                            eachTag.setIsBookmarked(true);
                        }
                    }catch(NullPointerException e){

                    }
                    allTagTMP.put(json.getJSONObject(key).getInt("tid"), eachTag);
                } catch (NumberFormatException e) {
                } catch (NullPointerException e){
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }	//while (each_Keyword)
            // All three collections are replaced together only after the loop, so readers never
            // see a half-built list.
            updatedtid = tidTemp;
            updatedtag = tagTemp;
            updatedAllTag = allTagTMP;
            //end update Tag List
        }
    }	//putJsontoAllTag

    // copy TmpMember data into Member
    public static void putTmpMemberToMember(){
        // Publishes only when TmpMember holds a non-empty memberId, which putJsontoUserObject sets
        // only if its scalar block reached that field. Collections are assigned by reference, so
        // Member shares them with TmpMember. Each profile parse builds new ones, so a later parse
        // does not change what Member already holds.
        if(TmpMember.memberId!=null&&!TmpMember.memberId.equals("")){
            Member.bookmarkedCourses = TmpMember.bookmarkedCourses;
            Member.enrolledCourses = TmpMember.enrolledCourses;
            Member.likedCourses = TmpMember.likedCourses;
            Member.courseCredits = TmpMember.courseCredits;
            Member.bookmarkedTags = TmpMember.bookmarkedTags;
            Member.coursePrivateSetting = TmpMember.coursePrivateSetting;//need to update all course
            // Applies the private setting onto Course.fullCourseListArray only. Ids with no
            // course, or a null course map, throw and are skipped silently.
            Iterator<?> priv = Member.coursePrivateSetting.entrySet().iterator();
            while (priv.hasNext()) {
                Map.Entry<Integer,Boolean> pairs = (Map.Entry<Integer,Boolean>)priv.next();
                try{
                    Course.fullCourseListArray.get(pairs.getKey()).setIsPrivate(pairs.getValue());
                }catch(Exception e){

                }
            }
            Member.courseScores = TmpMember.courseScores;
            // Module scores and the favourite folder are not copied here, because
            // putJsontoUserObject writes them directly onto courses and Folder.
            Member.userIndexFolders = TmpMember.userIndexFolders;
            Member.email = TmpMember.email;
            Member.employeeId = TmpMember.employeeId;
            Member.fbId = TmpMember.fbId;
            Member.lastLogin = TmpMember.lastLogin;
            Member.memberId = TmpMember.memberId;
            Member.dperfectionist = TmpMember.dperfectionist;
            Member.dachiever = TmpMember.dachiever;
            Member.dexplorer = TmpMember.dexplorer;
            Member.defficient = TmpMember.defficient;
            Member.dconsistency = TmpMember.dconsistency;
            Member.dhelper = TmpMember.dhelper;
            Member.gpa = TmpMember.gpa;
            Member.ccount = TmpMember.ccount;
            Member.ecount = TmpMember.ecount;
            Member.comReq = TmpMember.comReq;
            Member.eleReq = TmpMember.eleReq;
            Member.progressBlock = TmpMember.progressBlock;
            Member.progressStar = TmpMember.progressStar;
            Member.ranking = TmpMember.ranking;
            Member.reqMsg = TmpMember.reqMsg;
            // Makes the tags from the profile the current user bookmark list.
            Bookmark.userBookmark = updateUserBookmark;
        }

        else{
            // Logs both ids and leaves every Member field unchanged.
            Log.e("UpdateUtil","TmpMember Data Error, memberId " + "TmpMember: " +TmpMember.memberId + " Member: " + Member.memberId);
        }
    }
}
