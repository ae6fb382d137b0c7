// Stands in for the YouTube Android Player API's YouTubeBaseActivity: the Activity that hosts a YouTubePlayerView.
// The stand-in view needs nothing from its host, so this is a plain Activity.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
