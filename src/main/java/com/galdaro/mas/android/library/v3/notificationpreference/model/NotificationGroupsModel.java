/*
 * Parses a groups JSON document into an ordered map from group name to its notification items,
 * then tracks which item ids are checked. The constructor fills the map once.
 * setNotificationPersisted marks items checked from a stored id set, and the collect-based getters
 * read the checked flags back as id sets in file order. The map and its items are shared mutable
 * state: getCategoriesGrouped returns the same map the getters walk, so checking an item through
 * it changes their later results.
 */
package com.galdaro.mas.android.library.v3.notificationpreference.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The notification groups file of the preferences server:
 * {"groups": [{"name": "News", "notifications": [{"id": "101", "name": "Breaking news"}, ...]}, ...]}.
 * Each notification id is one answer of the survey; a checked one is a topic the user wants.
 */
public class NotificationGroupsModel {

	/**
	 * One notification of a group; checked starts false and changes only through setChecked.
	 */
	public static class NotificationItem {
		private final String id;
		private final String name;
		private boolean checked;

		NotificationItem(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}
	}

	/**
	 * A LinkedHashMap keeps the groups in file order. A repeated group name replaces the earlier
	 * list but keeps the position of its first appearance.
	 */
	private final LinkedHashMap<String, List<NotificationItem>> categoriesGrouped = new LinkedHashMap<String, List<NotificationItem>>();

	public NotificationGroupsModel(String json) throws JSONException {
		// A missing key or a value of the wrong type throws JSONException, so a partly read file
		// never yields a model.
		JSONArray groups = new JSONObject(json).getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.getJSONObject(i);
			List<NotificationItem> items = new ArrayList<NotificationItem>();
			JSONArray notifications = group.getJSONArray("notifications");
			for (int j = 0; j < notifications.length(); j++) {
				JSONObject notification = notifications.getJSONObject(j);
				// An id listed in two groups gives two separate items, but
				// setNotificationPersisted matches by id and so checks both.
				items.add(new NotificationItem(notification.getString("id"), notification.getString("name")));
			}
			categoriesGrouped.put(group.getString("name"), items);
		}
	}

	/**
	 * Group name to its notifications, in the file's order.
	 */
	public LinkedHashMap<String, List<NotificationItem>> getCategoriesGrouped() {
		return categoriesGrouped;
	}

	/**
	 * The LinkedHashSet keeps first-seen order and drops an id that appears in several groups.
	 */
	public Set<String> getAllSurveysId() {
		Set<String> ids = new LinkedHashSet<String>();
		for (List<NotificationItem> items : categoriesGrouped.values()) {
			for (NotificationItem item : items) {
				ids.add(item.getId());
			}
		}
		return ids;
	}

	/**
	 * Checks the notifications with these ids; the others keep their state, so several calls add
	 * up.
	 */
	public void setNotificationPersisted(Set<String> ids) {
		// Only sets checked to true and never clears it, so an id absent from the set keeps
		// whatever state it had.
		for (List<NotificationItem> items : categoriesGrouped.values()) {
			for (NotificationItem item : items) {
				if (ids.contains(item.getId())) {
					item.setChecked(true);
				}
			}
		}
	}

	public Set<String> getSelectedSurveysId() {
		return collect(true);
	}

	public Set<String> getUnselectedSurveysId() {
		return collect(false);
	}

	/**
	 * Passing true gives the checked ids and false the unchecked ones. An id held by two items in
	 * differing states lands in both sets.
	 */
	private Set<String> collect(boolean checked) {
		Set<String> ids = new LinkedHashSet<String>();
		for (List<NotificationItem> items : categoriesGrouped.values()) {
			for (NotificationItem item : items) {
				if (item.isChecked() == checked) {
					ids.add(item.getId());
				}
			}
		}
		return ids;
	}
}
