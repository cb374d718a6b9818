/*
 * Stateless rule: the factory gives a new instance on each call, and isValid ignores its argument,
 * even null.
 */
package com.galdaro.mas.android.library.v3.filter.rule;

import com.galdaro.mas.android.library.v3.model.IMASEvent;

/**
 * A rule no event meets: the events it is set for are discarded.
 */
public class MASRuleNeverValid implements IMASRule {

	private MASRuleNeverValid() {
	}

	public static IMASRule discardAlways() {
		return new MASRuleNeverValid();
	}

	@Override
	public boolean isValid(IMASEvent event) {
		return false;
	}
}
