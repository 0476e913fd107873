/*
 * Describes one instance as a value made from EC2 spot request data, Auto Scaling membership
 * details and EC2 tags. Every property is nullable, so callers must expect any of them to be
 * missing. AutoValue_AwsInstance supplies the storage, equality and builder behind these abstract
 * accessors.
 */
package pl.beltenex.spotty.core.commons;

import com.amazonaws.services.autoscaling.model.AutoScalingInstanceDetails;
import com.amazonaws.services.ec2.model.SpotInstanceRequest;
import com.amazonaws.services.ec2.model.Tag;
import com.google.auto.value.AutoValue;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

@AutoValue
public abstract class AwsInstance {

    @Nullable
    public abstract String instanceId();

    @Nullable
    public abstract Date launchTime();

    @Nullable
    public abstract String state();

    @Nullable
    public abstract SpotInstanceRequest spotRequestDetails();

    @Nullable
    public abstract AutoScalingInstanceDetails autoScalingDetails();

    @Nullable
    public abstract List<Tag> tags();

    /**
     * Returns a fresh, empty builder; properties never set stay null in the built value.
     */
    public static Builder builder() {
        return new AutoValue_AwsInstance.Builder();
    }

    @AutoValue.Builder
    public static abstract class Builder {

        public abstract Builder instanceId(String instanceId);

        public abstract Builder launchTime(Date launchTime);

        public abstract Builder state(String state);

        public abstract Builder spotRequestDetails(SpotInstanceRequest spotInstanceRequest);

        public abstract Builder autoScalingDetails(AutoScalingInstanceDetails autoScalingDetails);

        public abstract Builder tags(List<Tag> tags);

        public abstract AwsInstance build();
    }
}
