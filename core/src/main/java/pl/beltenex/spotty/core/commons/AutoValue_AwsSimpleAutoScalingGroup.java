/*
 * Value holding a group name and its instance settings, created through
 * AwsSimpleAutoScalingGroup.create. Both parts are required and rejected with NullPointerException
 * when null, and the JsonProperty names serialize them as name and instance.
 */
package pl.beltenex.spotty.core.commons;

import com.fasterxml.jackson.annotation.JsonProperty;

 final class AutoValue_AwsSimpleAutoScalingGroup extends AwsSimpleAutoScalingGroup {

  private final String name;
  private final AwsSimpleAutoScalingGroup.Instance instance;

  /**
   * Null checks run in field order, so with both arguments null the message is Null name.
   */
  AutoValue_AwsSimpleAutoScalingGroup(
      String name,
      AwsSimpleAutoScalingGroup.Instance instance) {
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (instance == null) {
      throw new NullPointerException("Null instance");
    }
    this.instance = instance;
  }

  @JsonProperty("name")
  @Override
  public String name() {
    return name;
  }

  @JsonProperty("instance")
  @Override
  public AwsSimpleAutoScalingGroup.Instance instance() {
    return instance;
  }

  @Override
  public String toString() {
    return "AwsSimpleAutoScalingGroup{"
        + "name=" + name + ", "
        + "instance=" + instance
        + "}";
  }

  /**
   * Equal to any AwsSimpleAutoScalingGroup with an equal name and instance; no null branches are
   * needed because the constructor rejects nulls.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AwsSimpleAutoScalingGroup) {
      AwsSimpleAutoScalingGroup that = (AwsSimpleAutoScalingGroup) o;
      return (this.name.equals(that.name()))
           && (this.instance.equals(that.instance()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= name.hashCode();
    h *= 1000003;
    h ^= instance.hashCode();
    return h;
  }

}
