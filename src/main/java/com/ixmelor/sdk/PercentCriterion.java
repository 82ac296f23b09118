/*
 * A threshold that is met when the fraction of matches among all recorded outcomes reaches per_d,
 * which is compared directly with the ratio. For example, 3 matches in 4 outcomes gives 0.75 and
 * meets a per_d of 0.75. With nothing recorded the threshold is not met.
 */
package com.ixmelor.sdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

final class PercentCriterion implements Threshold, Serializable {

	private double percent;
	private double matches;
	private double total;

	PercentCriterion(JSONObject criterion) throws JSONException {
		this.percent = criterion.getDouble("per_d");
	}

	@Override
	public final boolean isMet() {
		return total > 0 && matches / total >= percent;
	}

	@Override
	public final void recordMatch() {
		matches++;
		total++;
	}

	@Override
	public final void recordMiss() {
		total++;
	}

}
