/*
 * Immutable implementation of ServiceLocator that holds the service name and its two group names
 * and compares by all three values.
 */
package pl.beltenex.spotty.core.model;

final class AutoValue_ServiceLocator extends ServiceLocator {

  private final String name;
  private final String onDemandGroup;
  private final String spotGroup;

  AutoValue_ServiceLocator(
      String name,
      String onDemandGroup,
      String spotGroup) {
    // Nulls are checked in field order, so when several are missing only the first one is
    // reported.
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (onDemandGroup == null) {
      throw new NullPointerException("Null onDemandGroup");
    }
    this.onDemandGroup = onDemandGroup;
    if (spotGroup == null) {
      throw new NullPointerException("Null spotGroup");
    }
    this.spotGroup = spotGroup;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String onDemandGroup() {
    return onDemandGroup;
  }

  @Override
  public String spotGroup() {
    return spotGroup;
  }

  @Override
  public String toString() {
    return "ServiceLocator{"
        + "name=" + name + ", "
        + "onDemandGroup=" + onDemandGroup + ", "
        + "spotGroup=" + spotGroup
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ServiceLocator) {
      ServiceLocator that = (ServiceLocator) o;
      // The fields cannot be null after construction, so equals calls them directly; a match needs
      // all three strings to be equal.
      return this.name.equals(that.name())
           && this.onDemandGroup.equals(that.onDemandGroup())
           && this.spotGroup.equals(that.spotGroup());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-and-XOR scheme as the other value classes, over the three string
    // hashes.
    int h = 1;
    h *= 1000003;
    h ^= name.hashCode();
    h *= 1000003;
    h ^= onDemandGroup.hashCode();
    h *= 1000003;
    h ^= spotGroup.hashCode();
    return h;
  }

}
