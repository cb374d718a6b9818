/*
 * Shows the notification preferences as check boxes and saves them on pause. onCreateView builds a
 * scroll view holding a progress bar. It then either redraws the model kept in the fragment, or
 * starts a LoadTask whose result replaces the progress bar through showGroups. The check boxes
 * write straight into the model's items, and onPause hands that same model to save. onDestroyView
 * cancels a pending load and drops the list, so a late result is not drawn into a destroyed view.
 */
package com.galdaro.mas.android.library.v3.notificationpreference;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galdaro.mas.android.library.v3.MASClient;
import com.galdaro.mas.android.library.v3.notificationpreference.model.NotificationGroupsModel;

import java.util.List;
import java.util.Map;

/**
 * Lists the notification groups of the preferences server (MASPreferences.downloadNotifications),
 * one check box per notification, and saves the choice through MASPreferences.save when the user
 * leaves the screen. Platform fragment; NotificationsFragmentSupport is the support-library one
 * and shares the code below.
 */
public class NotificationsFragment extends Fragment {

	/**
	 * Argument key for the group title layout, shared with NotificationsFragmentSupport.
	 */
	static final String ARG_GROUP_LAYOUT = "groupLayout";
	static final String NO_PREFERENCES_TEXT = "No notification settings available.";

	/**
	 * Set in onCreateView and cleared in onDestroyView; null means there is no view to draw into.
	 */
	private LinearLayout list;
	/**
	 * Kept across view recreation in this instance, so a new view shows the same choices without
	 * downloading again; it is not saved in a Bundle.
	 */
	private NotificationGroupsModel model;
	private LoadTask loadTask;

	/**
	 * @param groupLayoutRes layout of a group's title: a TextView, or a layout holding one with
	 *                       the id android.R.id.title; 0 for a plain TextView
	 */
	public static NotificationsFragment newInstance(int groupLayoutRes) {
		NotificationsFragment fragment = new NotificationsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_GROUP_LAYOUT, groupLayoutRes);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView view = createContentView(inflater.getContext());
		// getChildAt(0) relies on createContentView making the list the scroll view's only child.
		list = (LinearLayout) view.getChildAt(0);
		// Missing arguments or a missing key give 0, which selects the plain TextView title.
		final int groupLayoutRes = getArguments() == null ? 0 : getArguments().getInt(ARG_GROUP_LAYOUT, 0);
		if (model != null) {
			showGroups(list, inflater, groupLayoutRes, model);
		} else {
			// The anonymous task captures inflater and groupLayoutRes so that the result can be
			// drawn with them.
			loadTask = new LoadTask() {
				@Override
				protected void onPostExecute(NotificationGroupsModel result) {
					// A result that arrives after the fragment left its activity, or after its
					// view was destroyed, is dropped; model then stays null and the next view
					// loads again.
					if (!isAdded() || list == null) {
						return;
					}
					model = result;
					showGroups(list, inflater, groupLayoutRes, model);
				}
			};
			// execute runs doInBackground off the main thread and onPostExecute back on the main
			// thread.
			loadTask.execute();
		}
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause; before the load finishes, model is null and nothing is saved.
		save(model);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (loadTask != null) {
			// cancel(false) does not interrupt the download, but a cancelled AsyncTask calls
			// onCancelled instead of onPostExecute.
			loadTask.cancel(false);
			loadTask = null;
		}
		list = null;
	}

	/*
	 * Shared with NotificationsFragmentSupport.
	 */

	/**
	 * Downloads the groups (or reads the cached file) off the main thread.
	 */
	static class LoadTask extends AsyncTask<Void, Void, NotificationGroupsModel> {
		@Override
		protected NotificationGroupsModel doInBackground(Void... params) {
			// A null result is drawn by showGroups as the empty message.
			return MASClient.MAS().getMASPreferences().downloadNotifications();
		}
	}

	/**
	 * A ScrollView whose only child is the vertical LinearLayout that holds the list; it shows a
	 * progress bar until the groups are loaded.
	 */
	static ScrollView createContentView(Context context) {
		ScrollView scroll = new ScrollView(context);
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		// The progress bar stays until showGroups clears the list.
		list.addView(new ProgressBar(context));
		scroll.addView(list, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return scroll;
	}

	/**
	 * Fills the list with a title per group and a check box per notification; the check boxes
	 * change the model. A null or empty model shows NO_PREFERENCES_TEXT.
	 */
	static void showGroups(LinearLayout list, LayoutInflater inflater, int groupLayoutRes, NotificationGroupsModel model) {
		Context context = list.getContext();
		// Clears the progress bar or an earlier drawing, so a second call redraws the list instead
		// of appending to it.
		list.removeAllViews();
		if (model == null || model.getCategoriesGrouped().isEmpty()) {
			TextView empty = new TextView(context);
			empty.setText(NO_PREFERENCES_TEXT);
			list.addView(empty);
			return;
		}
		// Groups appear in the iteration order of getCategoriesGrouped, each title followed by its
		// items.
		for (Map.Entry<String, List<NotificationGroupsModel.NotificationItem>> group : model.getCategoriesGrouped().entrySet()) {
			list.addView(createGroupTitle(list, inflater, groupLayoutRes, group.getKey()));
			for (final NotificationGroupsModel.NotificationItem item : group.getValue()) {
				CheckBox checkBox = new CheckBox(context);
				checkBox.setText(item.getName());
				// The initial state is set before the listener, so it does not write back to the
				// item.
				checkBox.setChecked(item.isChecked());
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Writes into the shared model, which save reads on pause.
						item.setChecked(isChecked);
					}
				});
				list.addView(checkBox);
			}
		}
	}

	private static View createGroupTitle(LinearLayout list, LayoutInflater inflater, int groupLayoutRes, String name) {
		if (groupLayoutRes == 0) {
			TextView title = new TextView(list.getContext());
			title.setText(name);
			return title;
		}
		// attachToRoot false applies the list's layout params without adding the view; the caller
		// adds it.
		View view = inflater.inflate(groupLayoutRes, list, false);
		TextView title = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(android.R.id.title);
		// A layout that is neither a TextView nor holds android.R.id.title is still added, with no
		// text.
		if (title != null) {
			title.setText(name);
		}
		return view;
	}

	/**
	 * Saves the shown choice (checked and unchecked ids); nothing when no groups were shown.
	 */
	static void save(NotificationGroupsModel model) {
		// A null or empty model means nothing was shown, so nothing is saved; otherwise both the
		// checked and the unchecked ids are passed.
		if (model != null && !model.getCategoriesGrouped().isEmpty()) {
			MASClient.MAS().getMASPreferences().save(model.getSelectedSurveysId(), model.getUnselectedSurveysId());
		}
	}
}
