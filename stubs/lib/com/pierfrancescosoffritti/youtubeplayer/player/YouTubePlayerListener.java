// Stands in for android-youtube-player 8.x's YouTubePlayerListener: the player's events that the app follows.
// States: -1 unstarted, 0 ended, 1 playing, 2 paused, 3 buffering, 5 video cued.
package com.pierfrancescosoffritti.youtubeplayer.player;

public interface YouTubePlayerListener {
	void onReady();

	void onStateChange(int state);
}
