// Stands in for the YouTube Android Player API's YouTubePlayerSupportFragment: a support Fragment whose view is a
// label, and which initialises at once, handing its listener a player that shows the video id there (see
// LabelPlayer).
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
	private TextView label;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		label = new TextView(getActivity());
		label.setGravity(Gravity.CENTER);
		return label;
	}

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		// Unlike the API, succeeds at once without checking the key.
		listener.onInitializationSuccess(this, new LabelPlayer(label), false);
	}
}
