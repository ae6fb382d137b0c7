/*
 * Two static HTTP helpers share a private copy loop that moves up to 8192 bytes per read.
 * DownloadFromUrl streams a GET reply into a file under Link.cacheFile/audio, creating that folder
 * first, and deletes the file when the transfer fails. post writes a multipart/form-data body by
 * hand, with text parts first, then file parts, then the closing boundary, and reads the whole
 * reply as UTF-8.
 */
package valrilio.horizons.functions;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * File transfers with the server: audio downloads into the local cache and multipart uploads.
 */
public class FileManager {

	/**
	 * Downloads url into Link.cacheFile/audio/fileName and returns when the file is complete.
	 * Errors are only logged; the caller then fails to play the file.
	 */
	public static void DownloadFromUrl(String url, String fileName) {
		File dir = new File(Link.cacheFile + File.separator + "audio");
		// Link creates only the top cache folder, so the audio level is made here. A false return
		// when it already exists is ignored.
		dir.mkdirs();
		File file = new File(dir, fileName);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			copy(in, out);
			out.close();
			in.close();
			Log.i("FileManager", "downloaded " + url + " to " + file.getPath());
		} catch (IOException e) {
			Log.e("FileManager", "download failed: " + url, e);
			// Leaves no truncated file behind under this name.
			file.delete();
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * POSTs params as text parts and files as file parts in one multipart/form-data request.
	 * Returns the response body ("" when empty, never null).
	 */
	public static String post(String url, Map<String, String> params, Map<String, File> files) throws IOException {
		// The boundary is based on the current time; it separates the parts and must not appear
		// inside any of them.
		String boundary = "----horizons" + System.currentTimeMillis();
		String crlf = "\r\n";
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// Each part is --boundary, its headers, a blank line (CRLF CRLF), the value
					// and a CRLF.
					out.writeBytes("--" + boundary + crlf);
					out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + crlf);
					out.writeBytes("Content-Type: text/plain; charset=UTF-8" + crlf + crlf);
					// writeBytes keeps only the low byte of each char, so only ASCII header text
					// goes through it, while values are encoded with getBytes("UTF-8"). A null
					// value is sent as "null".
					out.write(String.valueOf(entry.getValue()).getBytes("UTF-8"));
					out.writeBytes(crlf);
				}
			}
			if (files != null) {
				for (Map.Entry<String, File> entry : files.entrySet()) {
					File file = entry.getValue();
					out.writeBytes("--" + boundary + crlf);
					out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey()
							+ "\"; filename=\"" + file.getName() + "\"" + crlf);
					out.writeBytes("Content-Type: application/octet-stream" + crlf + crlf);
					InputStream in = new FileInputStream(file);
					copy(in, out);
					in.close();
					out.writeBytes(crlf);
				}
			}
			// Closing delimiter: the boundary with two trailing dashes.
			out.writeBytes("--" + boundary + "--" + crlf);
			out.close();

			// HttpURLConnection's getInputStream sends the request and throws IOException for an
			// error status, so only a successful reply body is returned.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(in, body);
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Copies until end of stream; closing either stream is left to the caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
