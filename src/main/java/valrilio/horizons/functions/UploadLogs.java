/*
 * Sends the queued log entries to the server in the background and settles the queue by the
 * result. The in-memory queue (Logs.logRecord) is turned into JSON first, and the HTTP post runs
 * off the main thread through getJSON.postJSONObject. On success, the sent entries are cleared and
 * any entries queued during the upload are kept and stored again. On failure, the in-memory queue
 * is rebuilt from the copy kept in shared preferences.
 */
package valrilio.horizons.functions;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.objects.Logs;
import valrilio.horizons.objects.URLs;

public class UploadLogs {
	private Activity activity;
	public UploadLogs(Activity activity) {
		this.activity = activity;
	}

	public void uploadLogs() {
		Logs.generateJSONfromLogs(Logs.logRecord);
		// Entries added while the upload runs are not in this batch.
		final int sent = Logs.logRecord.size();

		new AsyncTask<Void, Void, Boolean>() {			
			@Override
			protected Boolean doInBackground(Void... params) {
				String logUrl = URLs.postUploadLogURL(Logs.logJson);
				JSONObject json = new JSONObject();

				try {
					// If this throws, json stays empty, getString("result") below throws, response
					// stays "" and the task returns false.
					json = getJSON.postJSONObject(logUrl, Logs.param);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String response = "";
				try {
					response = json.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Only an exact "success" counts; any other value, or a missing key, takes the
				// failure path.
				if (response.equals("success")) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean isLogsUploaded) {

				if (isLogsUploaded) {
					// Copies the entries past the sent batch, e.g. sent=5, size=7 gives entries 5
					// and 6. Math.min keeps the start in range if the list shrank, e.g. sent=5,
					// size=3 gives an empty list. It is a new list rather than a subList view, so
					// it stays valid whatever ClearLogs does to logRecord.
					ArrayList<Logs> added = new ArrayList<Logs>(Logs.logRecord.subList(Math.min(sent, Logs.logRecord.size()), Logs.logRecord.size()));
					Logs.ClearLogs(activity);
					// They stay queued and stored for the next upload.
					if (!added.isEmpty()) {
						Logs.logRecord.addAll(added);
						Logs.generateJSONfromLogs(Logs.logRecord);
						Logs.storelogtoSP(activity);
					}
					Logs.isLogUpload = Logs.LOG_UPLOADED;
					Log.d("Logs upload?", "Yes");
					
				} else {
					Logs.isLogUpload = Logs.LOG_NOT_UPLOADED;
					Log.d("Logs upload?", "No");

					SharedPreferences sharedPreferences;
					sharedPreferences = activity.getSharedPreferences("ValriLio",
							Context.MODE_PRIVATE);
					// Only the in-memory queue is cleared; the stored logs stay in preferences, and
					// the queue is rebuilt from them.
					String value = sharedPreferences.getString("valrilio_log", "");
					Logs.logRecord.clear();
					
					JSONArray jArray = new JSONArray();
					// An absent or empty value leaves jArray empty, so the queue ends up empty; a
					// parse failure at 199 has the same result.
					if (value != null && !value.equals("")) {
						try {
							jArray = new JSONArray(value);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					ArrayList<Logs> array = new ArrayList<Logs>();
					for (int i = 0; i < jArray.length(); i++) {
						Logs logTemp = new Logs();
						
						try {
							// Every entry keeps its original time; a bad entry
							// is still added with whatever fields were set.
							logTemp.setActionId(jArray.getJSONObject(i).getInt("actionId"));
							logTemp.setId(jArray.getJSONObject(i).getString("id"));
							logTemp.setActionTime(jArray.getJSONObject(i).getLong("actionTime"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						array.add(logTemp);
					}
					
					// The field is given a new list, so code still holding the old list sees it
					// cleared.
					Logs.logRecord = array;
				}
			}
		}.execute((Void[]) null);
	}
}
