// Stands in for android-youtube-player 8.x's YouTubePlayerInitListener: told when the player is ready for use.
package com.pierfrancescosoffritti.youtubeplayer.player;

public interface YouTubePlayerInitListener {
	void onInitSuccess(YouTubePlayer youTubePlayer);
}
