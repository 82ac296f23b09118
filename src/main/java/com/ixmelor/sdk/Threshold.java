/*
 * Contract for a threshold that is fed by recordMatch and recordMiss and queried with isMet, plus
 * the JSON codes for its two kinds, where fromKey returns null for unknown codes.
 */
package com.ixmelor.sdk;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public interface Threshold {

  boolean isMet();

  void recordMatch();

  void recordMiss();

  static enum ThresholdType {
    MIN_COUNT("min_cnt"),
    PERCENT_OCCURRENCES("per");

    private final String key;

    ThresholdType(String key) {
      this.key = key;
    }

    private static final Map<String, ThresholdType> BY_KEY = new HashMap<String, ThresholdType>();
    static {
      for (ThresholdType thresholdType : EnumSet.allOf(ThresholdType.class)) {
        BY_KEY.put(thresholdType.key, thresholdType);
      }
    }

    public static ThresholdType fromKey(final String key) {
      return BY_KEY.get(key);
    }
  }
}
