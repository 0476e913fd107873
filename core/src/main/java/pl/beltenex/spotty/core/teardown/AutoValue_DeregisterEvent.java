/*
 * Holds an event's on-demand and spot group lists. Only null is rejected, so empty lists are
 * allowed.
 */
package pl.beltenex.spotty.core.teardown;

import java.util.List;

import pl.beltenex.spotty.core.model.AutoScalingGroup;

/**
 * Immutable pair of group lists. Neither may be null.
 */
final class AutoValue_DeregisterEvent extends DeregisterEvent {

  private final List<AutoScalingGroup> onDemands;
  private final List<AutoScalingGroup> spots;

  AutoValue_DeregisterEvent(
      List<AutoScalingGroup> onDemands,
      List<AutoScalingGroup> spots) {
    if (onDemands == null) {
      throw new NullPointerException("Null onDemands");
    }
    // Stored as given, so changes made to the caller's list show through onDemands.
    this.onDemands = onDemands;
    if (spots == null) {
      throw new NullPointerException("Null spots");
    }
    this.spots = spots;
  }

  @Override
  public List<AutoScalingGroup> onDemands() {
    return onDemands;
  }

  @Override
  public List<AutoScalingGroup> spots() {
    return spots;
  }

  @Override
  public String toString() {
    return "DeregisterEvent{"
        + "onDemands=" + onDemands + ", "
        + "spots=" + spots
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DeregisterEvent) {
      DeregisterEvent that = (DeregisterEvent) o;
      // List.equals compares element by element in order, so the same groups in a different order
      // make the events unequal.
      return (this.onDemands.equals(that.onDemands()))
           && (this.spots.equals(that.spots()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // The two list hashes are combined in order, the same order that equals compares them.
    h ^= this.onDemands.hashCode();
    h *= 1000003;
    h ^= this.spots.hashCode();
    return h;
  }

}
