/*
 * A single test that a filter applies to the events of one id.
 */
package com.galdaro.mas.android.library.v3.filter.rule;

import com.galdaro.mas.android.library.v3.model.IMASEvent;

/**
 * A condition an event must meet to be stored and sent.
 */
public interface IMASRule {

	boolean isValid(IMASEvent event);
}
