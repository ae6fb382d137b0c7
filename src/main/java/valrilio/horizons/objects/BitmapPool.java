/*
 * Holds a single process-wide Bitmap reference shared between callers.
 */
package valrilio.horizons.objects;

import android.graphics.Bitmap;

public class BitmapPool {

	public static Bitmap bp;
	
}
