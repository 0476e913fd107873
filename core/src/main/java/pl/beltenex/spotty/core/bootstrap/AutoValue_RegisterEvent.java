/*
 * Immutable value implementation of RegisterEvent pairing an on-demand name with a spot name, plus
 * a map of other strings. A null argument raises NullPointerException naming the field, and equals
 * and hashCode cover all three fields.
 */
package pl.beltenex.spotty.core.bootstrap;

import java.util.Map;

final class AutoValue_RegisterEvent extends RegisterEvent {

  private final String onDemand;
  private final String spot;
  private final Map<String, String> other;

  AutoValue_RegisterEvent(
      String onDemand,
      String spot,
      Map<String, String> other) {
    if (onDemand == null) {
      throw new NullPointerException("Null onDemand");
    }
    this.onDemand = onDemand;
    if (spot == null) {
      throw new NullPointerException("Null spot");
    }
    this.spot = spot;
    if (other == null) {
      throw new NullPointerException("Null other");
    }
    // The map is kept as the same reference the caller passed, so changes made to it later are
    // visible in this event.
    this.other = other;
  }

  @Override
  public String onDemand() {
    return onDemand;
  }

  @Override
  public String spot() {
    return spot;
  }

  @Override
  public Map<String, String> other() {
    return other;
  }

  @Override
  public String toString() {
    return "RegisterEvent{"
        + "onDemand=" + onDemand + ", "
        + "spot=" + spot + ", "
        + "other=" + other
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RegisterEvent) {
      RegisterEvent that = (RegisterEvent) o;
      // The comparison goes through the other object's accessors, so it matches any RegisterEvent
      // implementation with equal values.
      return (this.onDemand.equals(that.onDemand()))
           && (this.spot.equals(that.spot()))
           && (this.other.equals(that.other()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiply-then-XOR for each field keeps the hash consistent with equals; swapping the
    // on-demand and spot values usually changes it.
    int h = 1;
    h *= 1000003;
    h ^= this.onDemand.hashCode();
    h *= 1000003;
    h ^= this.spot.hashCode();
    h *= 1000003;
    h ^= this.other.hashCode();
    return h;
  }

}
