// Stands in for the YouTube Android Player API's YouTubePlayerView: a frame (usable from XML) that initialises at
// once, handing its listener a player that shows the id of the video it is given (see LabelPlayer).
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
	private final TextView label;

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		addView(label);
	}

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		// Unlike the API, succeeds at once without checking the key.
		listener.onInitializationSuccess(this, new LabelPlayer(label), false);
	}
}
