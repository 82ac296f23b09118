/*
 * Keeps, in input order, only the rules whose module equals the given type. A rule rejected before
 * its module was set has a null module and matches no non-null type.
 */
package com.ixmelor.sdk;

import java.util.ArrayList;
import java.util.List;

public final class RuleGroup {

	public final List<ModuleRule> rules = new ArrayList<>();

	public RuleGroup(List<ModuleRule> rules, ModuleRule.ModuleType moduleType) {
		for (ModuleRule rule : rules) {
			if (rule.module == moduleType) {
				this.rules.add(rule);
			}
		}
	}

}
