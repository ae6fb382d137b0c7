// Stands in for ExoMedia 3.x's OnCompletionListener: told when the video has played to its end.
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
	void onCompletion();
}
