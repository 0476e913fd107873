/*
 * Wraps one AwsAutoScalingGroup, which must be non-null. Equality and hashing pass straight
 * through to the wrapped group.
 */
package pl.beltenex.spotty.core.model;

import pl.beltenex.spotty.core.commons.AwsAutoScalingGroup;

/**
 * Wraps one required AwsAutoScalingGroup.
 */
final class AutoValue_AutoScalingGroup extends AutoScalingGroup {

  private final AwsAutoScalingGroup group;

  AutoValue_AutoScalingGroup(
      AwsAutoScalingGroup group) {
    if (group == null) {
      throw new NullPointerException("Null group");
    }
    this.group = group;
  }

  @Override
  protected AwsAutoScalingGroup group() {
    return group;
  }

  @Override
  public String toString() {
    return "AutoScalingGroup{"
        + "group=" + group
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AutoScalingGroup) {
      AutoScalingGroup that = (AutoScalingGroup) o;
      // AwsAutoScalingGroup does not override equals, so two wrappers are equal only when they
      // hold the same group instance, not merely groups with matching fields.
      return (this.group.equals(that.group()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.group.hashCode();
    return h;
  }

}
