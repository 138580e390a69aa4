package se.cylanex.miniapps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * One page of ExerciseActivity's pager: plays the downloaded video named by the "video" argument.
 * Calls made before the view exists do nothing.
 */
public class ExerciseFragment extends Fragment {

	private VideoView videoView;
	private MediaController controller;
	private boolean loaded;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.exercise_fragment, container, false);
		videoView = (VideoView) v.findViewById(R.id.video);
		controller = new MediaController(getActivity());
		videoView.setMediaController(controller);
		loaded = false;
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		videoView = null;
		controller = null;
	}

	public void play() {
		if (videoView == null) {
			return;
		}
		// The path is set once, so a later play() resumes instead of restarting the video.
		if (!loaded) {
			videoView.setVideoPath(((VTApplication) getActivity().getApplication()).getFilePath(getArguments().getString("video")));
			loaded = true;
		}
		videoView.start();
	}

	public void pause() {
		if (videoView != null) {
			videoView.pause();
		}
	}

	public void hideController() {
		if (controller != null) {
			controller.hide();
		}
	}
}
