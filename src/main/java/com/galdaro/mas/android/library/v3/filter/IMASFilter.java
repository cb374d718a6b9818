/*
 * Filter contract: rules are added per event id and checked together against one event by isValid.
 */
package com.galdaro.mas.android.library.v3.filter;

import com.galdaro.mas.android.library.v3.filter.rule.IMASRule;
import com.galdaro.mas.android.library.v3.model.IMASEvent;

/**
 * Rules per event id that the client checks before it stores an event.
 */
public interface IMASFilter {

	/**
	 * Returns the filter itself, so rule additions can be chained.
	 */
	IMASFilter addRuleForEventId(int eventId, IMASRule rule);

	/**
	 * True when the event meets every rule set for its id (and for ids without rules).
	 */
	boolean isValid(IMASEvent event);
}
