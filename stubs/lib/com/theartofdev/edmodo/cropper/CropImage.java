// Stands in for Android-Image-Cropper 2.x's CropImage. There is no crop screen here: activity().start(...) hands
// on to the platform's image picker with the library's request code, and the picked image's Uri comes back as
// the result's Uri, uncropped.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

public final class CropImage {
	public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
	public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

	public static ActivityBuilder activity() {
		return new ActivityBuilder();
	}

	/** The result held in the picker's reply, or null when there is no reply data. */
	public static ActivityResult getActivityResult(Intent data) {
		return data == null ? null : new ActivityResult(data.getData());
	}

	public static final class ActivityBuilder {
		/** Opens the picker; its reply goes to fragment.onActivityResult. */
		public void start(Context context, Fragment fragment) {
			// The context goes unused in this stub, unlike the library, which builds its crop
			// screen's intent from it.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	public static final class ActivityResult {
		private final Uri uri;

		ActivityResult(Uri uri) {
			this.uri = uri;
		}

		public Uri getUri() {
			return uri;
		}

		/** The platform picker reports no errors, only a pick or a cancel. */
		public Exception getError() {
			return null;
		}
	}
}
