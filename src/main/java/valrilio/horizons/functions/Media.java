package valrilio.horizons.functions;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Media {

	public static void playAudio(String audioName, MediaPlayer mp) {
		try {
			String filePath =Link.cacheFile + File.separator + "audio" + File.separator;
			String url = filePath + audioName;
			// The stream is closed once the player has the source; the player keeps its own
			// duplicate of the descriptor.
			FileInputStream fs = new FileInputStream(url);
			FileDescriptor fd = fs.getFD();

			if (fd != null) {
				// The player must be idle or reset; setDataSource on a player that already has a
				// source throws, and the error is only logged, with the stream closed.
				try {
					mp.setDataSource(fd);
				} finally {
					fs.close();
				}
				mp.prepare();
				mp.start();
			}
		} catch (Exception e) {
			Log.e("Audio Player Error", e.toString());
		}
	}

	public static void pauseAudio(MediaPlayer mp) {
		mp.pause();

	}

	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	public static Uri getOutputMediaFileUri(int type, int fileName) {
		return Uri.fromFile(getOutputMediaFile(type, fileName));
	}

	/**
	 * Both known types build the same "ProfilePic/<fileName>.jpg" path; any other type returns
	 * null, which makes Uri.fromFile fail in the caller.
	 */
	private static File getOutputMediaFile(int type, int fileName) {
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		File mediaFile;
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(Link.cacheFile + File.separator + "ProfilePic" + File.separator
					+ fileName + ".jpg");
		} else if (type == MEDIA_TYPE_VIDEO) {

			mediaFile = new File(Link.cacheFile + File.separator + "ProfilePic" + File.separator
					+ fileName + ".jpg");

		} else {
			return null;
		}

		return mediaFile;
	}

}
