/*
 * Maps the string names JavaScript sends to vibration kinds, and falls back to a default kind when
 * a string matches none of them.
 */
package com.dratatro.dragonforce;

public enum VibrationType {
  IMPACT_LIGHT("impactLight"),
  IMPACT_MEDIUM("impactMedium"),
  IMPACT_HEAVY("impactHeavy"),
  CONTINUOUS_SHORT("continuousShort"),
  CONTINUOUS_LONG("continuousLong"),
  CONTINUOUS_DOUBLE("continuousDouble");

  private final String value;

  VibrationType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public static VibrationType fromString(String value) {
    for (VibrationType type : VibrationType.values()) {
      if (type.value.equals(value)) {
        return type;
      }
    }
    // Any unknown string falls back here, and so does null, because equals(null) is false for
    // every value.
    return CONTINUOUS_SHORT;
  }
}
