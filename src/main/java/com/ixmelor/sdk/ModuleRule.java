/*
 * Parses one JSON rule into a module type, a list of conditions, a list of thresholds and a
 * fallback task, in that order. Any unsupported or invalid part makes the constructor return early
 * with valid left false, and malformed or missing fields throw JSONException. startFallback runs
 * the parsed fallback at most once.
 */
package com.ixmelor.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleRule implements Serializable {

    public final String tag = ModuleRule.class.getSimpleName();

    ModuleType module;
    public List<JsonCondition> conditions = new ArrayList<>();
    public List<Threshold> criteria = new ArrayList<>();

    private Runnable fallback;
    /**
     * This flag becomes true only if the constructor reaches its last statement. An early return
     * leaves a partly filled rule, so callers must check it.
     */
    public boolean valid = false;

    public ModuleRule(JSONObject rule) throws JSONException {

        // Validate rule version. The current client supports schema version 1
        int schemaVersion = rule.getInt("v");
        // Any version of 1 or below is accepted, including 0 and negative values.
        if(schemaVersion > 1) {
            return;
        }

        module = ModuleType.fromKey(rule.getString("m"));
        if (module == null) {
            return;
        }

        // Parse conditions
        JSONArray ruleConds = rule.getJSONArray("cond");

        // One invalid condition rejects the whole rule rather than being skipped. Conditions
        // already added stay in the list.
        for (int i = 0; i < ruleConds.length(); i++) {
            JsonCondition cond = new JsonCondition(ruleConds.getJSONObject(i));
            if (cond.valid) {
                conditions.add(cond);
            } else {
                return;
            }
        }

        // An empty "cond" array also rejects the rule.
        if (conditions.isEmpty()) {
            return;
        }

        // Parse criteria
        JSONArray criteriaJson = rule.getJSONArray("crit");

        for (int i = 0; i < criteriaJson.length(); i++) {
            JSONObject criterion = criteriaJson.getJSONObject(i);
            Threshold crit = null;
            // An unknown threshold type has no enum value and rejects the rule.
            Threshold.ThresholdType thresholdType = Threshold.ThresholdType.fromKey(criterion.getString("t"));
            if (thresholdType == null) {
                return;
            }
            switch (thresholdType) {
                case MIN_COUNT:
                    crit = new MinCountCriterion(criterion);
                    break;
                case PERCENT_OCCURRENCES:
                    crit = new PercentCriterion(criterion);
                    break;
                default:
                    return;
            }
            this.criteria.add(crit);
        }

        // An empty "crit" array rejects the rule.
        if (this.criteria.isEmpty()) {
            return;
        }

        // Parse fallback instructions
        FallbackType fallbackType = FallbackType.fromAlias(rule.getString("f"));
        // The fallback type comes from alias "f" (an unknown alias rejects the rule); the
        // blacklist kinds also need a host condition parsed from the same rule.
        if (fallbackType == null) {
            return;
        }
        switch (fallbackType) {
            case ALERT:
                this.fallback = new AlertFallbackTask(rule);
                break;
            case BYPASS:
                this.fallback = new TurnOffAccelerationTask();
                break;
            case BLACKLIST:
            case BLACKLIST_MOBILE:
            case BLACKLIST_WIFI:
                this.fallback = new HostBlacklistTask(FallbackType.blacklistCodeFor(fallbackType));
                // For the blacklist kinds, a failure to parse the host condition rejects the rule.
                if (!((HostBlacklistTask) this.fallback).parseCondition(rule)) {
                    return;
                }
                break;
            default:
                return;
        }

        this.valid = true;

    }

    public enum ModuleType {
        RESP_METRICS("resp_m");

        /**
         * The lookup maps are filled in the static initializer. fromKey and fromAlias return null
         * for an unknown string, and the constructor treats that null as a rejection.
         */
        private static final Map<String, ModuleType> byKey = new HashMap<>();

        static {
            for (ModuleType type : EnumSet.allOf(ModuleType.class))
                byKey.put(type.key, type);
        }

        private final String key;

        ModuleType(String key) {
            this.key = key;
        }

        public static ModuleType fromKey(String key) {
            return byKey.get(key);
        }

    }

    enum FallbackType {

        ALERT("alert"),
        BYPASS("bypass"),
        BLACKLIST("bl"),
        BLACKLIST_MOBILE("bl_mobile"),
        BLACKLIST_WIFI("bl_wifi");

        private static final Map<String, FallbackType> byAlias = new HashMap<>();

        static {
            for (FallbackType type : EnumSet.allOf(FallbackType.class))
                byAlias.put(type.alias, type);
        }

        private final String alias;

        FallbackType(String key) {
            this.alias = key;
        }

        public static FallbackType fromAlias(String key) {
            return byAlias.get(key);
        }

        /**
         * Maps each blacklist kind to its selector mode and gives 0 for ALERT and BYPASS.
         */
        static int blacklistCodeFor(FallbackType type) {
            switch (type) {
                case BLACKLIST:
                    return IxmelorProxySelector.Mode.BLACKLIST;
                case BLACKLIST_MOBILE:
                    return IxmelorProxySelector.Mode.BLACKLIST_MOBILE;
                case BLACKLIST_WIFI:
                    return IxmelorProxySelector.Mode.BLACKLIST_WIFI;
            }
            return 0;
        }
    }

    /**
     * Calling run on the Thread rather than start runs the fallback on the caller's thread.
     * Clearing it afterwards, under the lock, means a second or concurrent caller finds null and
     * does nothing.
     */
    public final synchronized void startFallback() {
        if (fallback != null) {
            new Thread(fallback).run();
            fallback = null;
        }
    }

}
