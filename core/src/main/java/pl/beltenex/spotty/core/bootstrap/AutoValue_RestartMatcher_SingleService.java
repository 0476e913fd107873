/*
 * Immutable value implementation of RestartMatcher.SingleService holding a service name with its
 * on-demand and spot names. All three strings are required, and equality and hashing use all of
 * them.
 */
package pl.beltenex.spotty.core.bootstrap;

final class AutoValue_RestartMatcher_SingleService extends RestartMatcher.SingleService {

  private final String name;
  private final String onDemand;
  private final String spot;

  /**
   * The null checks run in field order, so the exception names the first missing value even when
   * several are missing.
   */
  AutoValue_RestartMatcher_SingleService(
      String name,
      String onDemand,
      String spot) {
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (onDemand == null) {
      throw new NullPointerException("Null onDemand");
    }
    this.onDemand = onDemand;
    if (spot == null) {
      throw new NullPointerException("Null spot");
    }
    this.spot = spot;
  }

  @Override
  String name() {
    return name;
  }

  @Override
  String onDemand() {
    return onDemand;
  }

  @Override
  String spot() {
    return spot;
  }

  @Override
  public String toString() {
    return "SingleService{"
        + "name=" + name + ", "
        + "onDemand=" + onDemand + ", "
        + "spot=" + spot
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RestartMatcher.SingleService) {
      RestartMatcher.SingleService that = (RestartMatcher.SingleService) o;
      // The comparison goes through the other object's accessors, so any SingleService
      // implementation with the same three strings is equal to this one.
      return (this.name.equals(that.name()))
           && (this.onDemand.equals(that.onDemand()))
           && (this.spot.equals(that.spot()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiply-then-XOR over name, onDemand and spot in that order, matching the fields equals
    // compares.
    int h = 1;
    h *= 1000003;
    h ^= this.name.hashCode();
    h *= 1000003;
    h ^= this.onDemand.hashCode();
    h *= 1000003;
    h ^= this.spot.hashCode();
    return h;
  }

}
