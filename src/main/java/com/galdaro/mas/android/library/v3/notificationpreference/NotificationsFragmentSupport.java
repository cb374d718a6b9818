/*
 * Same screen for android.support.v4.app.Fragment. It builds, loads, draws and saves through
 * NotificationsFragment's shared static members, and keeps only its own list, model and pending
 * task. Its lifecycle steps match NotificationsFragment: the cached model or a LoadTask in
 * onCreateView, save in onPause, and cancel plus dropping the list in onDestroyView.
 */
package com.galdaro.mas.android.library.v3.notificationpreference;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.galdaro.mas.android.library.v3.notificationpreference.model.NotificationGroupsModel;

/**
 * NotificationsFragment for support-library activities: the same list and saving.
 */
public class NotificationsFragmentSupport extends Fragment {

	private LinearLayout list;
	/**
	 * Survives view recreation in this instance, so a new view is drawn without loading again.
	 */
	private NotificationGroupsModel model;
	private NotificationsFragment.LoadTask loadTask;

	/**
	 * @param groupLayoutRes as in NotificationsFragment.newInstance
	 */
	public static NotificationsFragmentSupport newInstance(int groupLayoutRes) {
		NotificationsFragmentSupport fragment = new NotificationsFragmentSupport();
		Bundle args = new Bundle();
		// Uses the same key as NotificationsFragment, so both fragments read their arguments the
		// same way.
		args.putInt(NotificationsFragment.ARG_GROUP_LAYOUT, groupLayoutRes);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView view = NotificationsFragment.createContentView(inflater.getContext());
		list = (LinearLayout) view.getChildAt(0);
		final int groupLayoutRes = getArguments() == null ? 0 : getArguments().getInt(NotificationsFragment.ARG_GROUP_LAYOUT, 0);
		if (model != null) {
			NotificationsFragment.showGroups(list, inflater, groupLayoutRes, model);
		} else {
			loadTask = new NotificationsFragment.LoadTask() {
				@Override
				protected void onPostExecute(NotificationGroupsModel result) {
					// Drops a late result once the fragment is detached or its view destroyed.
					if (!isAdded() || list == null) {
						return;
					}
					model = result;
					NotificationsFragment.showGroups(list, inflater, groupLayoutRes, model);
				}
			};
			loadTask.execute();
		}
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves nothing while model is still null.
		NotificationsFragment.save(model);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (loadTask != null) {
			loadTask.cancel(false);
			loadTask = null;
		}
		list = null;
	}
}
