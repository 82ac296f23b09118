/*
 * Parses one client condition from JSON into a property name, an operator, and either a literal
 * value or a second property name. It also records the value type, case sensitivity and an
 * ignore-count flag. All parsing happens in the constructor. A missing key, unknown operator or
 * case code, or a type mismatch is reported to the SDK and leaves valid false. The nested enums
 * map short JSON codes to constants through static lookup tables.
 */
package com.ixmelor.sdk;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonCondition implements Serializable {
  /**
   * Enumeration for supported operators for this client.
   *
   */
  public enum Operator {
    EQUALS("eq"),
    NOT_EQUALS("neq"),
    GREATER_THAN("gt"),
    GREATER_THAN_OR_EQUAL_TO("gte"),
    LESS_THAN("lt"),
    LESS_THAN_OR_EQUAL_TO("lte");

    private final String key;

    Operator(String key) {
      this.key = key;
    }

    /**
     * Filled by the static block once all constants exist; fromKey gives EQUALS for "eq" and null
     * for an unknown key such as "ne".
     */
    private static final Map<String, Operator> BY_KEY = new HashMap<String, Operator>();
    static {
      for (Operator operator : EnumSet.allOf(Operator.class)) {
        BY_KEY.put(operator.key, operator);
      }
    }

    public static Operator fromKey(final String key) {
      return BY_KEY.get(key);
    }
  }

  public enum ValueType {
    BOOLEAN("bool"),
    STRING("str"),
    INT("num_i"),
    DOUBLE("num_d");

    private final String key;

    ValueType(String key) {
      this.key = key;
    }

    private static final Map<String, ValueType> BY_KEY = new HashMap<String,
        ValueType>();
    static {
      for (ValueType type : EnumSet.allOf(ValueType.class)) {
        BY_KEY.put(type.key, type);
      }
    }

    public static ValueType fromKey(final String key) {
      return BY_KEY.get(key);
    }

  }

  public enum CaseSensitivity {
    INSENSITIVE("c_i"),
    SENSITIVE("c_s");

    private final String key;

    CaseSensitivity(String key) {
      this.key = key;
    }

    private static final Map<String, CaseSensitivity> BY_KEY = new HashMap<String,
        CaseSensitivity>();
    static {
      for (CaseSensitivity sensitivity : EnumSet.allOf(CaseSensitivity.class)) {
        BY_KEY.put(sensitivity.key, sensitivity);
      }
    }

    public static CaseSensitivity fromKey(final String key) {
      return BY_KEY.get(key);
    }

  }



  public String property;

  public Operator operator;
  public Object value; // property comparison value to match against
  public ValueType valueType;
  public String comparedProperty; //name of property to compare to. Operator will be in effect between the properties
  /**
   * Kept when the JSON has no "case" key or an empty one.
   */
  public CaseSensitivity caseSensitivity = CaseSensitivity.INSENSITIVE;

  public boolean ignoreCount = false;

  boolean valid = false;
  public int hash;

  JsonCondition(JSONObject clientCondition) {
    try {
      // A single exception is built up front and thrown for every semantic failure, so those
      // failures end in the same catch as missing-key errors.
      JSONException

      exception = new JSONException("Invalid jsonCondition " + clientCondition.toString());

      this.property = clientCondition.getString("p_a"); //name of property
      // An unknown type code yields null here rather than an exception.
      this.valueType = ValueType.fromKey(clientCondition.getString("p_a_t")); //type of property: string, int, bool, double

      ValueType otherType;
      //either we compare to a key in the object, or to a literal value of same type
      if (clientCondition.has("p_b")) {
        this.comparedProperty = clientCondition.getString("p_b");
        otherType = ValueType.fromKey(clientCondition.getString("p_b_t"));
      } else if (clientCondition.has("str")) {
        this.value = clientCondition.getString("str");
        otherType = ValueType.fromKey("str");
      } else if (clientCondition.has("num_i")) {
        this.value = clientCondition.getInt("num_i");
        otherType = ValueType.fromKey("num_i");
      } else if (clientCondition.has("num_d")) {
        this.value = clientCondition.getDouble("num_d");
        otherType = ValueType.fromKey("num_d");
      } else if (clientCondition.has("bool")) {
        this.value = clientCondition.getBoolean("bool");
        otherType = ValueType.fromKey("bool");
      } else {
        throw exception;
      }

      // For example, p_a_t "num_i" with a "str" literal fails here.
      if (this.valueType != otherType) {
        throw exception;
      }

      this.operator = Operator.fromKey(clientCondition.getString("op"));
      if (this.operator == null) {
        throw exception;
      }

      String caseKey = null;
      // A non-empty unknown case code fails the whole condition.
      if (((caseKey = clientCondition.optString("case", null)) != null) && (caseKey.length() > 0)) {

        this.caseSensitivity = CaseSensitivity.fromKey(caseKey);

        if (this.caseSensitivity == null) {
          throw exception;
        }
      }

      // Removing the key changes the caller's JSONObject as well.
      this.ignoreCount = clientCondition.optBoolean("i_cnt", false);
      if (this.ignoreCount) {
        //we don't want this to be part of the condition itself
        clientCondition.remove("i_cnt");
      }

      // Taken after that removal, so a condition with i_cnt true hashes like the same condition
      // without the key.
      this.hash = clientCondition.toString().hashCode();

      this.valid = true;
    } catch (JSONException e) {
      // Reported rather than thrown, so construction always returns; fields set before the failure
      // keep their values.
      SdkManager.getInstance().reportError(this.getClass(), e);
    }
  }

}
