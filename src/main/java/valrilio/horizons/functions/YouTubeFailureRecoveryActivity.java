package valrilio.horizons.functions;

import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * Base of the YouTube API player activities. A player that cannot start is reported to the user
 * in a toast; subclasses name the player view that they initialise.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements
		YouTubePlayer.OnInitializedListener {

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult errorReason) {
		// Reports the reason text only; nothing is retried.
		Toast.makeText(this, "YouTube player error: " + errorReason, Toast.LENGTH_LONG).show();
	}

	/**
	 * The provider (player view) this activity initialised with itself as listener.
	 */
	protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
