/*
 * Starts and serves the multimedia screen. startActivity packs a MultimediaBundle and a part into
 * the intent, and createFragment reads them back to pick either a gallery or a video player. The
 * choice sits in the static createFragment(bundle, part), which needs no activity state.
 */
package com.belrarix.newsApp.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belrarix.newsApp.classes.Multimedia;
import com.belrarix.newsApp.classes.MultimediaBundle;
import com.belrarix.newsApp.fragment.ImageGalleryFragment;
import com.belrarix.newsApp.fragment.VideoPlayerFragment;

import java.util.ArrayList;

/**
 * Shows the multimedia of one item: its video in a VideoPlayerFragment or its images in an
 * ImageGalleryFragment. The bundle travels as a Parcelable, which drops its image and video
 * counts, so the parts are chosen from its URL lists.
 */
public class MultimediaContentActivity extends FragmentHostActivity {

	public static final String EXTRA_MULTIMEDIA_BUNDLE = "multimediaBundle";
	public static final String EXTRA_PART = "part";

	/** The item's main multimedia: its first video, or its images when it has no video. */
	public static final int PART_MAIN = 0;
	/** The image gallery (the gallery button of an item with video and images). */
	public static final int PART_GALLERY = 1;

	public static void startActivity(Activity activity, MultimediaBundle bundle) {
		startActivity(activity, bundle, PART_MAIN);
	}

	public static void startActivity(Activity activity, MultimediaBundle bundle, int part) {
		Intent intent = new Intent(activity, MultimediaContentActivity.class);
		intent.putExtra(EXTRA_MULTIMEDIA_BUNDLE, bundle);
		intent.putExtra(EXTRA_PART, part);
		activity.startActivity(intent);
	}

	@Override
	protected Fragment createFragment() {
		MultimediaBundle bundle = getIntent().getParcelableExtra(EXTRA_MULTIMEDIA_BUNDLE);
		// An intent without the part extra gets PART_MAIN.
		int part = getIntent().getIntExtra(EXTRA_PART, PART_MAIN);

		// A missing bundle gives null, which makes the host finish at once.
		return (bundle == null) ? null : createFragment(bundle, part);
	}

	/**
	 * The gallery part shows the images, or the video when there are none; the main part shows the
	 * first video, or the images when there is none. Null when the bundle has neither.
	 */
	static Fragment createFragment(MultimediaBundle bundle, int part) {
		ArrayList<String> imageUrls = bundle.getImageUrls();
		ArrayList<String> videoUrls = bundle.getVideoUrls();

		// A gallery request with no images gives false and falls through to the video. A main
		// request that has videos gives false and plays the first one. A main request with only
		// images gives true and opens the gallery.
		boolean gallery = (part == PART_GALLERY) ? !imageUrls.isEmpty() : videoUrls.isEmpty();

		if (gallery && !imageUrls.isEmpty()) {
			return ImageGalleryFragment.newInstance(getImageTitles(bundle), imageUrls);
		} else if (!videoUrls.isEmpty()) {
			// Only the first video is played; any other videos in the bundle are not shown.
			return VideoPlayerFragment.newInstance(videoUrls.get(0));
		}
		return null;
	}

	/**
	 * The titles of the images only, in the order of getImageUrls, so that caption i belongs to
	 * image i.
	 */
	static String[] getImageTitles(MultimediaBundle bundle) {
		ArrayList<String> titles = new ArrayList<String>();
		for (Multimedia multimedia : bundle.getMultimedias()) {
			// Entries of any other medium are skipped.
			if (MultimediaBundle.MEDIUM_IMAGE.equals(multimedia._medium))
				titles.add(multimedia._title);
		}
		return titles.toArray(new String[titles.size()]);
	}
}
