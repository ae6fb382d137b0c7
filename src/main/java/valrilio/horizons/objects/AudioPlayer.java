/*
 * Holds one shared MediaPlayer reference, null until some caller assigns it.
 */
package valrilio.horizons.objects;

import android.media.MediaPlayer;

public class AudioPlayer {

	public static MediaPlayer mediaPlayer = null;

}
