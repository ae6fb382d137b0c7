// Part of the YouTube Android Player API stand-in: the player that YouTubePlayerView and
// YouTubePlayerSupportFragment hand out. It cannot play: loading a video shows its id on the label (if any)
// and tells the state listener, on the main thread, that the video is loading and then loaded. It never starts
// or ends a video and never goes fullscreen.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

class LabelPlayer implements YouTubePlayer {
	private final TextView label;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PlayerStateChangeListener stateListener;
	private int fullscreenFlags;

	LabelPlayer(TextView label) {
		this.label = label;
	}

	@Override
	public void loadVideo(final String videoId) {
		if (label != null) {
			label.setText("YouTube " + videoId);
		}
		// Posted, so the listener hears of it after loadVideo returns; it never hears
		// onVideoStarted or onVideoEnded.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (stateListener != null) {
					stateListener.onLoading();
					stateListener.onLoaded(videoId);
				}
			}
		});
	}

	@Override
	public void addFullscreenControlFlag(int flag) {
		fullscreenFlags |= flag;
	}

	@Override
	public int getFullscreenControlFlags() {
		return fullscreenFlags;
	}

	@Override
	public void setFullscreenControlFlags(int flags) {
		fullscreenFlags = flags;
	}

	/** This player never goes fullscreen, so the listener is never called. */
	@Override
	public void setOnFullscreenListener(OnFullscreenListener listener) {
	}

	@Override
	public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
		stateListener = listener;
	}
}
