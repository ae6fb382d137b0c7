// Stands in for ExoMedia 3.x's EMVideoView: the platform's VideoView (usable from XML), taking ExoMedia's
// listener types and handing them on as the platform's MediaPlayer listeners. It writes the link it was handed
// across itself, as no frames are drawn here.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class EMVideoView extends VideoView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String link = "";

	public EMVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	public void setVideoURI(Uri uri) {
		super.setVideoURI(uri);
		link = String.valueOf(uri);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draws the link as text over the view, which the library's video view never does.
		canvas.drawText(link, getWidth() / 2f, getHeight() / 2f, paint);
	}

	public void setOnPreparedListener(final OnPreparedListener listener) {
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				listener.onPrepared();
			}
		});
	}

	public void setOnCompletionListener(final OnCompletionListener listener) {
		super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				listener.onCompletion();
			}
		});
	}

	public void setOnErrorListener(final OnErrorListener listener) {
		super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return listener.onError();
			}
		});
	}
}
