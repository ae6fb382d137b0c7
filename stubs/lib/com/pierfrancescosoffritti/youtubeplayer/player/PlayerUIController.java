// Stands in for android-youtube-player 8.x's PlayerUIController: the player's controls. The stand-in player
// draws no controls, so there is no YouTube button to show or hide.
package com.pierfrancescosoffritti.youtubeplayer.player;

public class PlayerUIController {
	/**
	 * Does nothing here; the library shows or hides the button.
	 */
	public void showYouTubeButton(boolean show) {
	}
}
