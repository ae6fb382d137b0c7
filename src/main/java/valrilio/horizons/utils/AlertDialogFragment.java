/*
 * newInstance stores the message in the fragment arguments, so onCreateDialog can rebuild the
 * dialog when the system recreates the fragment. The callback is a plain field set afterwards and
 * does not survive that recreation.
 */
package valrilio.horizons.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * One-button message dialog. The callback runs once when the dialog goes away, whether by its
 * button or by Back.
 */
public class AlertDialogFragment extends DialogFragment {

	private static final String ARG_MESSAGE = "message";

	private Function0<Unit> callback;

	public static AlertDialogFragment newInstance(String message) {
		AlertDialogFragment fragment = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	public void setCallback(Function0<Unit> callback) {
		this.callback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The OK button has no listener; pressing it simply dismisses the dialog, which reaches
		// onDismiss.
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString(ARG_MESSAGE))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (callback != null) {
			// Cleared before the call, so a second onDismiss does nothing and the callback runs at
			// most once.
			Function0<Unit> c = callback;
			callback = null;
			c.invoke();
		}
	}
}
