/*
 * Dialog that shows a caller-supplied message with a single OK button.
 */
package com.belrarix.newsApp.video;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Tells the user that YouTube videos cannot be played on this device as it is (the YouTube
 * service is missing or out of date).
 */
public class YoutubeUpgradeDialogFragment extends DialogFragment {

	private static final String ARG_MESSAGE = "message";

	/**
	 * The message travels in the arguments Bundle, which the fragment system keeps when it
	 * re-creates the dialog, for example after a rotation.
	 */
	public static YoutubeUpgradeDialogFragment create(String message) {
		YoutubeUpgradeDialogFragment fragment = new YoutubeUpgradeDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A null listener on OK just dismisses the dialog.
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString(ARG_MESSAGE))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
