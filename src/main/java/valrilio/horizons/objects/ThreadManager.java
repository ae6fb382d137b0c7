/*
 * Holds a shared HandlerThread and Handler as public static fields, both null until assigned.
 */
package valrilio.horizons.objects;

import android.os.Handler;
import android.os.HandlerThread;

public class ThreadManager 
{
	public static Handler mThreadHandler; 
	public static HandlerThread mThread; //Use for background threads
}
