package valrilio.horizons.functions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import valrilio.horizons.R;

public class InternetState {

	/**
	 * True when a network is connected. With showMessage, being offline is also told to the user
	 * in a toast, posted to the main thread since callers may run on a worker thread.
	 */
	public static boolean networkIsConnect(final Context context, boolean showMessage) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No ConnectivityManager, or no active network, counts as offline.
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		boolean connected = info != null && info.isConnected();
		if (!connected && showMessage) {
			// A Toast needs a looper thread. Posting to the main looper lets worker threads call
			// this, and the method returns without waiting for the toast.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, R.string.network_error_please_retry, Toast.LENGTH_SHORT).show();
				}
			});
		}
		return connected;
	}
}
