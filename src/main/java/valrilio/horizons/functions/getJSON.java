/*
 * Static HTTP helpers built on the Apache HttpClient that return JSON responses or raw responses.
 * The GET helpers read the body line by line, parse it into a JSONObject, and return an empty
 * object on any error. The form POST helpers pass errors to the caller, and a non-200 status makes
 * them throw while parsing. The helpers that take a client use the client the caller passes in,
 * and some add the "bi" and "bt" headers from Member's static fields. doPost, doPut and doDelete
 * send JSON or accept-JSON requests and leave the handling of the response to the caller.
 */
package valrilio.horizons.functions;

import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.objects.Member;

public class getJSON {

	public static DefaultHttpClient httpClient;

	public static JSONObject getJSONObject(String url) {
		JSONObject json = new JSONObject();
		HttpParams httpParameters = new BasicHttpParams();
		// Sets connect and read timeouts of 90000 ms (90 s) each; this method builds a new client
		// with these settings on every call.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 90000);
		HttpConnectionParams.setSoTimeout(httpParameters, 90000);

		DefaultHttpClient httpClient1 = new DefaultHttpClient(httpParameters);

		StringBuilder data = new StringBuilder();

		HttpGet call = new HttpGet(url);

		try {
			HttpResponse response = httpClient1.execute(call);
			BufferedReader buffReader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent(),
							"UTF-8"));
			String line;
			// readLine drops line terminators. JSON tolerates this, because raw newlines can only
			// be whitespace between tokens.
			while ((line = buffReader.readLine()) != null) {
				data.append(line);
			}

			// convert into a JSON object
			json = new JSONObject(data.toString());

			// If "result" is missing, this throws and is logged as "Fail", but json already holds
			// the parsed body and is returned.
			Log.v("response", json.getString("result"));
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("Fail", e.toString());
		}
		return json;
	}

	public static JSONObject getJSONObject(DefaultHttpClient httpC, String url)
			throws MalformedURLException {
		JSONObject json = new JSONObject();

		StringBuilder data = new StringBuilder();
		// A malformed url throws here, before the try, so the caller gets the
		// MalformedURLException instead of an empty object.
		URL call2 = new URL(url); // prepare the url
		HttpGet call = new HttpGet(call2.toString()); // prepare the get
														// request
		call.addHeader("bi", Member.memberId);
		call.addHeader("bt", Member.token);

		try {
			// Execute the call through the http client
			HttpResponse response = httpC.execute(call); // get the response

			BufferedReader buffReader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent(),
							"UTF-8"));
			String line;
			while ((line = buffReader.readLine()) != null) {
				data.append(line);
			}

			// convert into a JSON object
			json = new JSONObject(data.toString());

			Log.v("response", json.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("Fail", e.toString());
		}
		return json;
	}

	public static JSONObject getJSONObjectRESTful(DefaultHttpClient httpC,
			String url) throws MalformedURLException {
		JSONObject json = new JSONObject();

		StringBuilder data = new StringBuilder();
		URL call2 = new URL(url); // prepare the url
		HttpGet call = new HttpGet(call2.toString()); // prepare the get
														// request
		call.addHeader("accept", "application/json");
		call.addHeader("bi", Member.memberId);
		call.addHeader("bt", Member.token);

		try {
			// Execute the call through the http client

			HttpResponse response = httpC.execute(call); // get the response

			BufferedReader buffReader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent(),
							"UTF-8"));
			String line;
			while ((line = buffReader.readLine()) != null) {
				data.append(line);
			}

			// convert into a JSON object
			json = new JSONObject(data.toString());

			Log.v("response", json.getString("result"));
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("Fail", e.toString());
		}
		return json;
	}

	public static JSONObject postJSONObject(DefaultHttpClient httpC,
			String url, List<NameValuePair> paramsList)
			throws ClientProtocolException, IOException, JSONException {
		JSONObject json;
		String str = "";

		// These are the caller's client parameters. The 100 s connect and 500 s read timeouts set
		// here stay on that client for its later requests.
		HttpParams httpParameters = httpC.getParams();
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		int timeoutConnection = 100000;
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 500000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));
		HttpResponse response = httpC.execute(httpPost);

		// For any other status, str stays "" and new JSONObject("") throws a JSONException to the
		// caller.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();
			str = EntityUtils.toString(entity);
		}
		json = new JSONObject(str);
		return json;
	}

	// Method to make http call
	public static JSONObject postJSONObject(String url,
			List<NameValuePair> paramsList) throws ClientProtocolException,
			IOException, JSONException {
		JSONObject json;
		String str = "";

		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));
		// Uses a new default client on each call, and sets no timeouts.
		HttpResponse response = new DefaultHttpClient().execute(httpPost);

		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();
			str = EntityUtils.toString(entity);
		}
		json = new JSONObject(str);
		return json;
	}

	public static JSONObject doGet(String url, String id, String token)
			throws Exception {
		InputStream inputStream = null;
		org.apache.http.HttpResponse response = null;
		JSONObject json = new JSONObject();

		HttpClient httpclient = new DefaultHttpClient();
		HttpGet req = new HttpGet(url);

		// The arguments only decide whether the headers are added; the header values come from
		// Member.memberId and Member.token.
		if (id != null && token != null) {
			req.addHeader("bi", Member.memberId);
			req.addHeader("bt", Member.token);
		}

		try {
			response = httpclient.execute(req);
			HttpEntity entity = response.getEntity();
			// With no entity, the method returns the empty object created above.
			if (entity != null) {
				inputStream = entity.getContent();
				String sb = convertStreamToString(inputStream);
				json = new JSONObject(sb);
				inputStream.close();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Returns the response unread, whatever its status, so the caller must check the status and
	 * consume the entity.
	 */
	public static HttpResponse doPost(String url, JSONObject json)
			throws ClientProtocolException, IOException {
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);
		// The body is sent as UTF-8 and the content type names that charset.
		StringEntity ste = new StringEntity(json.toString(), "UTF-8");
		ste.setContentType("application/json; charset=UTF-8");
		post.setEntity(ste);
		post.addHeader("accept", "application/json");
		HttpResponse response = client.execute(post);
		return response;
	}

	public static HttpResponse doPut(String url, JSONObject json)
			throws ClientProtocolException, IOException {
		HttpClient client = new DefaultHttpClient();
		HttpPut put = new HttpPut(url);
		StringEntity ste = new StringEntity(json.toString(), "UTF-8");
		ste.setContentType("application/json; charset=UTF-8");
		put.setEntity(ste);
		put.addHeader("accept", "application/json");
		HttpResponse response = client.execute(put);
		return response;
	}

	public static void doDelete(String url) throws ClientProtocolException,
			IOException {
		HttpClient client = new DefaultHttpClient();
		HttpDelete delete = new HttpDelete(url);
		delete.addHeader("accept", "application/json");

		// The response is discarded, so a failure shows only as an exception, never as an error
		// status.
		client.execute(delete);
	}

	public static String convertStreamToString(java.io.InputStream is)
			throws Exception {
		// InputStreamReader uses the platform default charset here, while the GET helpers above
		// decode UTF-8.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		is.close();
		return sb.toString();
	}

	public static String getJSONStringfromMap(Map mapobject) {
		Gson gson = new Gson();
		// Gson serializes the map's entries as a JSON object; a null map gives the string "null".
		String jsonString = gson.toJson(mapobject);
		return jsonString;
	}

}
