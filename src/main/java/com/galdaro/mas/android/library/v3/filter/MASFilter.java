/*
 * Keeps a list of rules per event id in a SparseArray and checks an event against the list for its
 * id, in the order the rules were added. Both methods are synchronized on the filter, so adding a
 * rule and checking an event never run at the same time.
 */
package com.galdaro.mas.android.library.v3.filter;

import android.util.SparseArray;

import com.galdaro.mas.android.library.v3.filter.rule.IMASRule;
import com.galdaro.mas.android.library.v3.model.IMASEvent;
import com.galdaro.mas.android.library.v3.model.MASEvent;

import java.util.ArrayList;
import java.util.List;

public class MASFilter implements IMASFilter {

	private final SparseArray<List<IMASRule>> rules = new SparseArray<List<IMASRule>>();

	private MASFilter() {
	}

	public static IMASFilter createFilter() {
		return new MASFilter();
	}

	@Override
	public synchronized IMASFilter addRuleForEventId(int eventId, IMASRule rule) {
		List<IMASRule> eventRules = rules.get(eventId);
		// The list is created with the first rule for an id; adding the same rule twice keeps both
		// entries.
		if (eventRules == null) {
			eventRules = new ArrayList<IMASRule>();
			rules.put(eventId, eventRules);
		}
		eventRules.add(rule);
		return this;
	}

	@Override
	public synchronized boolean isValid(IMASEvent event) {
		// The event must be a MASEvent, because its id comes from MASEvent.getEventId; the first
		// rule that fails ends the check.
		List<IMASRule> eventRules = rules.get(((MASEvent) event).getEventId());
		if (eventRules != null) {
			for (IMASRule rule : eventRules) {
				if (!rule.isValid(event)) {
					return false;
				}
			}
		}
		return true;
	}
}
