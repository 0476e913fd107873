/*
 * Value holding an instance type and an optional price as text, created through
 * AwsSimpleAutoScalingGroup.Instance.create. type must not be null, while price may be, and equals
 * and hashCode treat a null price as a value of its own.
 */
package pl.beltenex.spotty.core.commons;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

 final class AutoValue_AwsSimpleAutoScalingGroup_Instance extends AwsSimpleAutoScalingGroup.Instance {

  private final String type;
  private final String price;

  AutoValue_AwsSimpleAutoScalingGroup_Instance(
      String type,
      @Nullable String price) {
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    this.price = price;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("price")
  @Nullable
  @Override
  public String price() {
    return price;
  }

  @Override
  public String toString() {
    return "Instance{"
        + "type=" + type + ", "
        + "price=" + price
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AwsSimpleAutoScalingGroup.Instance) {
      AwsSimpleAutoScalingGroup.Instance that = (AwsSimpleAutoScalingGroup.Instance) o;
      return (this.type.equals(that.type()))
           && ((this.price == null) ? (that.price() == null) : this.price.equals(that.price()));
    }
    return false;
  }

  /**
   * h starts at 1 and is multiplied by 1000003 before each field is XORed in, and a null price
   * adds 0.
   */
  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= type.hashCode();
    h *= 1000003;
    h ^= (price == null) ? 0 : price.hashCode();
    return h;
  }

}
