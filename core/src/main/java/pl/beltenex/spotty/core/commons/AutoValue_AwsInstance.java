/*
 * Holds one instance's details as the concrete value behind AwsInstance: id, launch time, state,
 * spot request, Auto Scaling membership and tags. Every field may be null, and the nested Builder,
 * reached through AwsInstance.builder(), is how instances are made. equals and hashCode take all
 * six fields into account, with null equal only to null.
 */
package pl.beltenex.spotty.core.commons;

import com.amazonaws.services.autoscaling.model.AutoScalingInstanceDetails;
import com.amazonaws.services.ec2.model.SpotInstanceRequest;
import com.amazonaws.services.ec2.model.Tag;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

 final class AutoValue_AwsInstance extends AwsInstance {

  private final String instanceId;
  private final Date launchTime;
  private final String state;
  private final SpotInstanceRequest spotRequestDetails;
  private final AutoScalingInstanceDetails autoScalingDetails;
  private final List<Tag> tags;

  /**
   * Private, so instances come only from Builder.build; values are stored as given, with no
   * checks.
   */
  private AutoValue_AwsInstance(
      @Nullable String instanceId,
      @Nullable Date launchTime,
      @Nullable String state,
      @Nullable SpotInstanceRequest spotRequestDetails,
      @Nullable AutoScalingInstanceDetails autoScalingDetails,
      @Nullable List<Tag> tags) {
    this.instanceId = instanceId;
    this.launchTime = launchTime;
    this.state = state;
    this.spotRequestDetails = spotRequestDetails;
    this.autoScalingDetails = autoScalingDetails;
    this.tags = tags;
  }

  @Nullable
  @Override
  public String instanceId() {
    return instanceId;
  }

  @Nullable
  @Override
  public Date launchTime() {
    return launchTime;
  }

  @Nullable
  @Override
  public String state() {
    return state;
  }

  @Nullable
  @Override
  public SpotInstanceRequest spotRequestDetails() {
    return spotRequestDetails;
  }

  @Nullable
  @Override
  public AutoScalingInstanceDetails autoScalingDetails() {
    return autoScalingDetails;
  }

  @Nullable
  @Override
  public List<Tag> tags() {
    return tags;
  }

  /**
   * Lists the fields in declaration order under the name AwsInstance, for example
   * AwsInstance{instanceId=i-1, launchTime=null, ...}.
   */
  @Override
  public String toString() {
    return "AwsInstance{"
        + "instanceId=" + instanceId + ", "
        + "launchTime=" + launchTime + ", "
        + "state=" + state + ", "
        + "spotRequestDetails=" + spotRequestDetails + ", "
        + "autoScalingDetails=" + autoScalingDetails + ", "
        + "tags=" + tags
        + "}";
  }

  /**
   * Compares with any AwsInstance through its accessors rather than its fields, so another
   * subclass with the same six values is equal. Each field counts as equal when both sides are
   * null or equals() holds.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AwsInstance) {
      AwsInstance that = (AwsInstance) o;
      return ((this.instanceId == null) ? (that.instanceId() == null) : this.instanceId.equals(that.instanceId()))
           && ((this.launchTime == null) ? (that.launchTime() == null) : this.launchTime.equals(that.launchTime()))
           && ((this.state == null) ? (that.state() == null) : this.state.equals(that.state()))
           && ((this.spotRequestDetails == null) ? (that.spotRequestDetails() == null) : this.spotRequestDetails.equals(that.spotRequestDetails()))
           && ((this.autoScalingDetails == null) ? (that.autoScalingDetails() == null) : this.autoScalingDetails.equals(that.autoScalingDetails()))
           && ((this.tags == null) ? (that.tags() == null) : this.tags.equals(that.tags()));
    }
    return false;
  }

  /**
   * Folds the fields in the order equals checks them: multiply by 1000003, then XOR in the field's
   * hash, or 0 for null. With all fields null, the result is 1 multiplied by 1000003 six times,
   * wrapping on int overflow.
   */
  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= (instanceId == null) ? 0 : instanceId.hashCode();
    h *= 1000003;
    h ^= (launchTime == null) ? 0 : launchTime.hashCode();
    h *= 1000003;
    h ^= (state == null) ? 0 : state.hashCode();
    h *= 1000003;
    h ^= (spotRequestDetails == null) ? 0 : spotRequestDetails.hashCode();
    h *= 1000003;
    h ^= (autoScalingDetails == null) ? 0 : autoScalingDetails.hashCode();
    h *= 1000003;
    h ^= (tags == null) ? 0 : tags.hashCode();
    return h;
  }

  /**
   * Mutable collector for the six values; any value left unset stays null, and build() works with
   * any combination, even none.
   */
  static final class Builder extends AwsInstance.Builder {
    private String instanceId;
    private Date launchTime;
    private String state;
    private SpotInstanceRequest spotRequestDetails;
    private AutoScalingInstanceDetails autoScalingDetails;
    private List<Tag> tags;
    Builder() {
    }
    /**
     * Starts from an existing instance's values so a caller can change some of them and build a
     * new value.
     */
    Builder(AwsInstance source) {
      this.instanceId = source.instanceId();
      this.launchTime = source.launchTime();
      this.state = source.state();
      this.spotRequestDetails = source.spotRequestDetails();
      this.autoScalingDetails = source.autoScalingDetails();
      this.tags = source.tags();
    }
    /**
     * Setters accept null, which clears a value set earlier, and return the builder for chaining.
     */
    @Override
    public AwsInstance.Builder instanceId(@Nullable String instanceId) {
      this.instanceId = instanceId;
      return this;
    }
    @Override
    public AwsInstance.Builder launchTime(@Nullable Date launchTime) {
      this.launchTime = launchTime;
      return this;
    }
    @Override
    public AwsInstance.Builder state(@Nullable String state) {
      this.state = state;
      return this;
    }
    @Override
    public AwsInstance.Builder spotRequestDetails(@Nullable SpotInstanceRequest spotRequestDetails) {
      this.spotRequestDetails = spotRequestDetails;
      return this;
    }
    @Override
    public AwsInstance.Builder autoScalingDetails(@Nullable AutoScalingInstanceDetails autoScalingDetails) {
      this.autoScalingDetails = autoScalingDetails;
      return this;
    }
    @Override
    public AwsInstance.Builder tags(@Nullable List<Tag> tags) {
      this.tags = tags;
      return this;
    }
    /**
     * Each call makes a new instance from the current values, so one builder can build several.
     */
    @Override
    public AwsInstance build() {
      return new AutoValue_AwsInstance(
          this.instanceId,
          this.launchTime,
          this.state,
          this.spotRequestDetails,
          this.autoScalingDetails,
          this.tags);
    }
  }

}
