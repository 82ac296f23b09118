/*
 * A threshold that is met once the number of recorded matches reaches the minimum min_i read from
 * the criterion JSON. Misses are ignored. Because count must be above zero, a min_i of 0 still
 * needs one match; with min_i 3 it is met at the third match.
 */
package com.ixmelor.sdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

final class MinCountCriterion implements Threshold, Serializable {

	private int minCount;
	private int count = 0;

	MinCountCriterion(JSONObject criterion) throws JSONException {
		this.minCount = criterion.getInt("min_i");
	}

	@Override
	public final boolean isMet() {
		return count > 0 && count >= minCount;
	}

	@Override
	public final void recordMatch() {
		count++;
	}

	// Misses do not affect a minimum count
	@Override
	public final void recordMiss() {
	}

}
