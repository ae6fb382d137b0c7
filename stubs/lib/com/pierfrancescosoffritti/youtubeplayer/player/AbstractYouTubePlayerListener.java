// Stands in for android-youtube-player 8.x's AbstractYouTubePlayerListener: a YouTubePlayerListener that ignores
// every event, for listeners that override only some.
package com.pierfrancescosoffritti.youtubeplayer.player;

public abstract class AbstractYouTubePlayerListener implements YouTubePlayerListener {
	@Override
	public void onReady() {
	}

	@Override
	public void onStateChange(int state) {
	}
}
