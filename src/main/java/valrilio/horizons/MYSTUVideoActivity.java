package valrilio.horizons;

import android.os.Bundle;

import valrilio.horizons.objects.MYSTUVideo;

/**
 * Plays a "shantou" (MYSTU) module video. The link comes from MYSTUVideo.currentVideo rather than
 * an Intent extra; playing, marking the module viewed, reporting the finish and going back to the
 * course page are the same as in CustomVideoActivity.
 */
public class MYSTUVideoActivity extends CustomVideoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Put in before super.onCreate runs, so the base class finds the link under "url" as if
		// the Intent had carried it.
		getIntent().putExtra("url", MYSTUVideo.currentVideo);
		super.onCreate(savedInstanceState);
	}
}
