package com.ixmelor.sdk;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blacklists the host named in a condition list through the default proxy selector.
 */
class HostBlacklistTask implements Serializable, Runnable  {
  public final static String TAG = HostBlacklistTask.class.getSimpleName();
  
  /**
   * Host name of host to blacklist
   */
  private String host;
  
  /**
   * Blacklisting action
   */
  private int action;
  
  /**
   * Creates a new host blacklist task for the given action
   */
  HostBlacklistTask(int action) {
    this.host = null;
    this.action = action;
  }
  
  /**
   * Extracts the host to blacklist from the first condition that names a property
   * 
   * @param jsonCondition: Condition to parse
   * @return Whether condition was successfully parsed
   */
  final boolean parseCondition(JSONObject jsonCondition) {
    try {
      JSONArray conditions = jsonCondition.getJSONArray("cond");
      for (int i = 0; i < conditions.length(); i++) {
        JSONObject condition = conditions.getJSONObject(i);
        // Only the first condition that has a property name is looked at; if it is not a non-empty
        // host string, parsing fails.
        if (condition.has("p_a")) {
          if (condition.getString("p_a").equalsIgnoreCase("host") &&
            condition.getString("str").length() > 0) {
            this.host = condition.getString("str");
            return true;
          }
          break;
        }
      }
    } catch (JSONException e) {
      return false;
    }
    return false;
  }
  
  /**
   * Call SDK API to blacklist host
   */
  @Override
  public void run() {
    // Does nothing unless a host was parsed and action is non-zero; action uses the
    // IxmelorProxySelector.Mode values.
    if (this.host != null && this.action != 0) {
      StringBuilder b = new StringBuilder();
      b.append("Blacklisting host: ").append(this.host);
      IxmelorProxySelector.blacklistHost(this.host, this.action);
    }
  }
}
