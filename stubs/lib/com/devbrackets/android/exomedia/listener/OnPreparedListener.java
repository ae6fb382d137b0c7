// Stands in for ExoMedia 3.x's OnPreparedListener: told when the video is ready to play.
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
	void onPrepared();
}
