// Stands in for ExoMedia 3.x's OnErrorListener: told when the video cannot be played; true means it was handled.
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
	boolean onError();
}
