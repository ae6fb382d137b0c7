// Stands in for android-youtube-player 8.x's YouTubePlayerView: a frame (usable from XML) with no web player in
// it. initialize hands over a player at once; a listener added to it hears onReady, and a video given to it to
// load has its id shown in the view and is reported playing (state 1), then, after a stand-in play time of
// three seconds, ended (state 0). Events are posted on the main thread; release() (also on the owner's destroy)
// stops them.
package com.pierfrancescosoffritti.youtubeplayer.player;

import android.arch.lifecycle.LifecycleObserver;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {
	private static final int ENDED = 0, PLAYING = 1;
	private static final long PLAY_TIME = 3000;

	private final TextView label;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<YouTubePlayerListener> listeners = new ArrayList<YouTubePlayerListener>();
	private final PlayerUIController playerUIController = new PlayerUIController();

	private final YouTubePlayer player = new YouTubePlayer() {
		@Override
		public boolean addListener(final YouTubePlayerListener listener) {
			if (listeners.contains(listener)) {
				return false;
			}
			listeners.add(listener);
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onReady();
				}
			});
			return true;
		}

		@Override
		public void loadVideo(String videoId, float startSeconds) {
			// startSeconds is ignored; the library starts playback at that offset.
			label.setText("YouTube " + videoId);
			report(PLAYING, 0);
			report(ENDED, PLAY_TIME);
		}
	};

	private void report(final int state, long delay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				for (YouTubePlayerListener listener : new ArrayList<YouTubePlayerListener>(listeners)) {
					listener.onStateChange(state);
				}
			}
		}, delay);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setTextColor(Color.WHITE);
		addView(label);
	}

	public PlayerUIController getPlayerUIController() {
		return playerUIController;
	}

	public void initialize(YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
		// handleNetworkEvents is ignored; the library uses it to resume after the network comes
		// back.
		initListener.onInitSuccess(player);
	}

	public void release() {
		handler.removeCallbacksAndMessages(null);
		listeners.clear();
	}

	@Override
	public void onDestroy() {
		release();
	}
}
