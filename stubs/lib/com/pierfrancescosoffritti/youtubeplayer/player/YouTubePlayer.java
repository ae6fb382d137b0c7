// Stands in for android-youtube-player 8.x's YouTubePlayer: the player handed to YouTubePlayerInitListener.
package com.pierfrancescosoffritti.youtubeplayer.player;

public interface YouTubePlayer {
	boolean addListener(YouTubePlayerListener listener);

	void loadVideo(String videoId, float startSeconds);
}
