/*
 * Holds one Auto Scaling group's settings as fields that are fixed once built, filled only through
 * the nested Builder. Its instances are already resolved to AwsInstance. The builder's setters may
 * be called in any order; build copies whatever they set into a new group. Fields never set stay
 * null, and no value is checked.
 */
package pl.beltenex.spotty.core.commons;

import com.amazonaws.services.autoscaling.model.Tag;

import java.util.Date;
import java.util.List;

/**
 * The program's own view of an Auto Scaling group, with its instances resolved to AwsInstance and
 * its suspended processes reduced to their names. Unset fields stay null.
 */
public class AwsAutoScalingGroup {

    /**
     * Group name, or null when not set; the tests build groups that carry only tags.
     */
    private final String autoScalingGroupName;
    /**
     * Null, not an empty list, when not set; Aws.getOrEmpty turns such a null into an empty list.
     */
    private final List<AwsInstance> awsInstances;
    private final List<String> loadBalancerNames;
    private final List<String> targetGroupArns;
    /**
     * The three sizes are boxed, so an unset size is null rather than 0. Unboxing a null size into
     * an int throws NullPointerException.
     */
    private final Integer desiredCapacity;
    private final Integer minSize;
    private final Integer maxSize;
    /**
     * A mutable Date held by reference, so changes made later through the same Date object show up
     * here.
     */
    private final Date created;
    private final String launchConfigurationName;
    private final Integer defaultCooldown;
    private final List<String> availabilityZones;
    private final String healthCheckType;
    private final Integer healthCheckGracePeriod;
    private final String placementGroup;
    private final String vpcZoneIdentifier;
    /**
     * Boxed so it can be null, and an if on a null value throws when unboxed.
     */
    private final Boolean newInstancesProtectedFromScaleIn;
    /**
     * Auto Scaling tags; the Filters predicates read a group's kind from the key and value of
     * these tags.
     */
    private final List<Tag> tags;
    private final List<String> terminationPolicies;
    /**
     * Process names only, not the SDK's process objects.
     */
    private final List<String> suspendedProcesses;

    /**
     * Private, so build is the only way to create a group. Lists and the Date are stored as the
     * builder holds them, not copied, so the builder, the caller and the group share one instance.
     */
    private AwsAutoScalingGroup(Builder builder) {
        this.autoScalingGroupName = builder.autoScalingGroupName;
        this.awsInstances = builder.awsInstances;
        this.loadBalancerNames = builder.loadBalancerNames;
        this.targetGroupArns = builder.targetGroupArns;
        this.desiredCapacity = builder.desiredCapacity;
        this.minSize = builder.minSize;
        this.maxSize = builder.maxSize;
        this.created = builder.created;
        this.launchConfigurationName = builder.launchConfigurationName;
        this.defaultCooldown = builder.defaultCooldown;
        this.availabilityZones = builder.availabilityZones;
        this.healthCheckType = builder.healthCheckType;
        this.healthCheckGracePeriod = builder.healthCheckGracePeriod;
        this.placementGroup = builder.placementGroup;
        this.vpcZoneIdentifier = builder.vpcZoneIdentifier;
        this.newInstancesProtectedFromScaleIn = builder.newInstancesProtectedFromScaleIn;
        this.tags = builder.tags;
        this.terminationPolicies = builder.terminationPolicies;
        this.suspendedProcesses = builder.suspendedProcesses;
    }

    /**
     * Every getter returns the stored value unchanged, null included.
     */
    public String getAutoScalingGroupName() {
        return autoScalingGroupName;
    }

    /**
     * Callers that iterate must handle null here, for example through Aws.getOrEmpty.
     */
    public List<AwsInstance> getAwsInstances() {
        return awsInstances;
    }

    public List<String> getLoadBalancerNames() {
        return loadBalancerNames;
    }

    /**
     * Check desired, min and max for null before doing arithmetic with them.
     */
    public Integer getDesiredCapacity() {
        return desiredCapacity;
    }

    public Integer getMinSize() {
        return minSize;
    }

    public Integer getMaxSize() {
        return maxSize;
    }

    public String getLaunchConfigurationName() {
        return launchConfigurationName;
    }

    public Integer getDefaultCooldown() {
        return defaultCooldown;
    }

    public List<String> getAvailabilityZones() {
        return availabilityZones;
    }

    public String getHealthCheckType() {
        return healthCheckType;
    }

    public Integer getHealthCheckGracePeriod() {
        return healthCheckGracePeriod;
    }

    public String getPlacementGroup() {
        return placementGroup;
    }

    /**
     * Returns the value set through withVpcZoneIdentifier.
     */
    public String getVPCZoneIdentifier() {
        return vpcZoneIdentifier;
    }

    /**
     * Returns a Boolean that may be null, not a primitive.
     */
    public Boolean isNewInstancesProtectedFromScaleIn() {
        return newInstancesProtectedFromScaleIn;
    }

    /**
     * Returns the list given to withTags. Changes made to that list after build show through here.
     */
    public List<Tag> getTags() {
        return tags;
    }

    public List<String> getTerminationPolicies() {
        return terminationPolicies;
    }

    /**
     * Names of the suspended scaling processes, e.g. "AlarmNotification".
     */
    public List<String> getSuspendedProcesses() {
        return suspendedProcesses;
    }

    /**
     * A mutable builder. Each setter overwrites its field and returns this for chaining, so the
     * last value set wins.
     */
    public static class Builder {
        private String autoScalingGroupName;
        private List<AwsInstance> awsInstances;
        private List<String> loadBalancerNames;
        private List<String> targetGroupArns;
        private Integer desiredCapacity;
        private Integer minSize;
        private Integer maxSize;
        private Date created;
        private String launchConfigurationName;
        private Integer defaultCooldown;
        private List<String> availabilityZones;
        private String healthCheckType;
        private Integer healthCheckGracePeriod;
        private String placementGroup;
        private String vpcZoneIdentifier;
        private Boolean newInstancesProtectedFromScaleIn;
        private List<Tag> tags;
        private List<String> terminationPolicies;
        private List<String> suspendedProcesses;

        /**
         * Null is accepted here and in every other setter.
         */
        public Builder withAutoScalingGroupName(String autoScalingGroupName) {
            this.autoScalingGroupName = autoScalingGroupName;
            return this;
        }

        /**
         * Keeps the list by reference, like the other list setters.
         */
        public Builder withAwsInstances(List<AwsInstance> awsInstances) {
            this.awsInstances = awsInstances;
            return this;
        }

        public Builder withLoadBalancerNames(List<String> loadBalancerNames) {
            this.loadBalancerNames = loadBalancerNames;
            return this;
        }

        public Builder withTargetGroupArns(List<String> targetGroupArns) {
            this.targetGroupArns = targetGroupArns;
            return this;
        }

        /**
         * The builder does not check min, desired and max against each other.
         */
        public Builder withDesiredCapacity(Integer desiredCapacity) {
            this.desiredCapacity = desiredCapacity;
            return this;
        }

        public Builder withMinSize(Integer minSize) {
            this.minSize = minSize;
            return this;
        }

        public Builder withMaxSize(Integer maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public Builder withCreated(Date created) {
            this.created = created;
            return this;
        }

        public Builder withLaunchConfigurationName(String launchConfigurationName) {
            this.launchConfigurationName = launchConfigurationName;
            return this;
        }

        public Builder withDefaultCooldown(Integer defaultCooldown) {
            this.defaultCooldown = defaultCooldown;
            return this;
        }

        public Builder withAvailabilityZones(List<String> availabilityZones) {
            this.availabilityZones = availabilityZones;
            return this;
        }

        public Builder withHealthCheckType(String healthCheckType) {
            this.healthCheckType = healthCheckType;
            return this;
        }

        public Builder withHealthCheckGracePeriod(Integer healthCheckGracePeriod) {
            this.healthCheckGracePeriod = healthCheckGracePeriod;
            return this;
        }

        public Builder withPlacementGroup(String placementGroup) {
            this.placementGroup = placementGroup;
            return this;
        }

        public Builder withVpcZoneIdentifier(String vpcZoneIdentifier) {
            this.vpcZoneIdentifier = vpcZoneIdentifier;
            return this;
        }

        public Builder withNewInstancesProtectedFromScaleIn(Boolean newInstancesProtectedFromScaleIn) {
            this.newInstancesProtectedFromScaleIn = newInstancesProtectedFromScaleIn;
            return this;
        }

        public Builder withTags(List<Tag> tags) {
            this.tags = tags;
            return this;
        }

        public Builder withTerminationPolicies(List<String> terminationPolicies) {
            this.terminationPolicies = terminationPolicies;
            return this;
        }

        /**
         * Expects plain process names.
         */
        public Builder withSuspendedProcesses(List<String> suspendedProcesses) {
            this.suspendedProcesses = suspendedProcesses;
            return this;
        }

        /**
         * Each call makes a new group from the builder's current fields. The builder can be
         * changed and built again, but lists passed earlier are shared with the groups already
         * built.
         */
        public AwsAutoScalingGroup build() {
            return new AwsAutoScalingGroup(this);
        }
    }
}
