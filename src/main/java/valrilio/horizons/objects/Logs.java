/*
 * Records user actions as entries holding an action code, a TimeManager timestamp and an optional
 * id, kept in the static logRecord list that all callers share. addToLogs appends an entry,
 * rebuilds logJson from the whole list with Gson and saves it to preferences. uploadLogs sends
 * logJson from a background task. Then, on the main thread, it either clears the queue except for
 * entries added meanwhile, or rebuilds the queue from the stored copy. isLogUpload keeps the
 * outcome of the latest upload.
 */
package valrilio.horizons.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.TimeManager;
import valrilio.horizons.functions.getJSON;

/**
 * Action codes with a static in-memory queue of log entries, mirrored as JSON under the
 * "valrilio_log" key of the "ValriLio" preferences.
 */
public class Logs 
{
	/**
	 * Action codes stored in each entry's actionId and sent to the server inside logJson.
	 */
	public static int VIEW_CLASS = 230;
	public static int LISTEN_AUDIO = 231;
	public static int VIEW_GPA = 232;
	public static int VIEW_COURSE_SCORE = 233;
	public static int VIEW_RANKING = 234;
	public static int VIEW_SPIDER_VIEW = 235;
	public static int VIEW_PERSONAL_SETTING = 236;
	public static int SEARCH_KEYWORD = 237;
	public static int VIEW_KEYWORD_DETAIL = 238;
	public static int BOOKMARK_KEYWORD = 239;
	public static int UNBOOKMARK_KEYWORD = 240;
	public static int BOOKMARK_COURSE = 226;
	public static int UNBOOKMARK_COURSE = 232;
	public static int VIEW_CLASS_PRODUCT_LIST = 224;
	public static int VIEW_VIDEO = 223;
	public static int VIEW_CLASS_KEYWORD = 221;
	public static int VIEW_FOLDER = 400;
	public static int VIEW_COURSE_FROM_COURSE_LIST = 401;
	public static int ROOT_FOLDER_RANKING = 402;
	public static int VIEW_LANGUAGE_SETTING = 403;

	
	public static int SEND_EMAIL = 219;
	
	/**
	 * Gson serializes only these instance fields, because it skips statics. Their names actionId,
	 * actionTime and id are the keys that the failure path in uploadLogs reads back.
	 */
	private int actionId = 0;
	private long actionTime = 0;
	private String id = "";
	
	public int getActionId() {
		return actionId;
	}
	public void setActionId(int actionId) {
		this.actionId = actionId;
	}
	public long getActionTime() {
		return actionTime;
	}
	public void setActionTime(long actionTime) {
		this.actionTime = actionTime;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	
	/**
	 * isLogUpload stays 0 until the first upload finishes and sets LOG_UPLOADED or
	 * LOG_NOT_UPLOADED.
	 */
	public static int LOG_NOT_UPLOADED = 2;
	public static int LOG_UPLOADED = 1;	
	public static int isLogUpload = 0;
	
	
	/**
	 * logJson changes only in generateJSONfromLogs. ClearLogs and the failure path change
	 * logRecord without touching it.
	 */
	public static String logJson = "";
	public static ArrayList<Logs> logRecord = new ArrayList<Logs>();
	
	/**
	 * Each call turns a null id into "" and then re-serializes and saves every queued entry, not
	 * only the new one.
	 */
	public static void addToLogs(int actionId, String id, Context context)
	{
		Logs log = new Logs();
		log.setActionId(actionId);
		log.setActionTime(TimeManager.getCurrentTimeStamp());
		if(id!=null)
		{
			log.setId(id);
		}
		else
		{
			log.setId("");
		}
		
		Logs.logRecord.add(log);
		generateJSONfromLogs(logRecord);
		storelogtoSP(context);
	}
	
	/**
	 * commit() writes synchronously, so the emptied value is stored when this returns.
	 */
	public static void ClearLogs(Context context)
	{
		logRecord.clear();
		SharedPreferences sp = context.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("valrilio_log", "");
		edit.commit();
	}
	
	/**
	 * Produces a JSON array of objects in field order, for example
	 * [{"actionId":230,"actionTime":...,"id":""}].
	 */
	public static void generateJSONfromLogs(ArrayList<Logs> logs)
	{
		Gson gson = new Gson();
		logJson = gson.toJson(logs);	
	}
	
	/**
	 * Writes whatever logJson holds now, so generateJSONfromLogs must run first or the stored copy
	 * lags the queue.
	 */
	public static void storelogtoSP(Context context)
	{
		Log.d("valrilio_log", logJson);
		SharedPreferences sp = context.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("valrilio_log", logJson);
		edit.commit();
	}
	/**
	 * Sent as the request parameters of the upload. This class never assigns it.
	 */
	public static List<NameValuePair> param = null;
	public void uploadLogs(final Context context)
	{
		// Entries added while the upload runs are not in this batch.
		final int sent = logRecord.size();
		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				// The whole queue travels inside the URL that URLs.postUploadLogURL builds from
				// logJson.
				String url = URLs.postUploadLogURL(logJson);
				JSONObject json = new JSONObject();
				try
				{
					json = getJSON.postJSONObject(url, param);
				} catch (ClientProtocolException e1)
				{
					e1.printStackTrace();
				} catch (IOException e1)
				{
					e1.printStackTrace();
				} catch (JSONException e1)
				{
					e1.printStackTrace();
				}
				
				
				// If the request threw, json is still the empty object, so getString throws a
				// caught JSONException and result stays "". Any reply other than exactly "success"
				// returns false.
				String result = "";
				try
				{
					result = json.getString("result");
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				if(result.equals("success"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			
			protected void onPostExecute(Boolean result)
			{
				if(result)
				{
					// With sent=3 and 5 entries now queued, subList(3,5) keeps the two newer ones.
					// Math.min gives an empty range if the queue shrank below sent. The copy is
					// taken before ClearLogs empties the list.
					ArrayList<Logs> added = new ArrayList<Logs>(logRecord.subList(Math.min(sent, logRecord.size()), logRecord.size()));
					Logs.ClearLogs(context);
					// They stay queued and stored for the next upload.
					if(!added.isEmpty())
					{
						logRecord.addAll(added);
						generateJSONfromLogs(logRecord);
						storelogtoSP(context);
					}
					Logs.isLogUpload = Logs.LOG_UPLOADED;
					Log.d("Logs upload?", "Yes");
				}
				else
				{
					
					Logs.isLogUpload = Logs.LOG_NOT_UPLOADED;
					Log.d("Logs upload?", "No");
					SharedPreferences sp = context.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
					String cache = sp.getString("valrilio_log", "");
					
					// Only the in-memory queue is cleared; the saved entries stay stored and are
					// rebuilt from that copy.
					Logs.logRecord.clear();
					
					// If the stored copy does not parse as a JSON array, the empty array stays and
					// the rebuilt queue is empty.
					JSONArray jsonArray = new JSONArray();
					try
					{
						jsonArray = new JSONArray(cache);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					
					ArrayList<Logs> localLogRecord = new ArrayList<Logs>();
					
					for(int i = 0; i<jsonArray.length(); i++)
					{
						// If a key is missing, the fields read after it keep their defaults, and
						// the entry is still added.
						Logs oldLog = new Logs();
						try
						{
							oldLog.setActionId(jsonArray.getJSONObject(i).getInt("actionId"));
							oldLog.setId(jsonArray.getJSONObject(i).getString("id"));
							// Re-queued entries keep their original action time.
							oldLog.setActionTime(jsonArray.getJSONObject(i).getLong("actionTime"));
						} catch (JSONException e1)
						{
							e1.printStackTrace();
						}
						
						localLogRecord.add(oldLog);
					}
					
					// The rebuilt queue matches the stored copy, which stays in preferences.
					Logs.logRecord = localLogRecord;
				}
			}
			
		}.execute((Void[]) null);
	}
}
