/*
 * Wraps an AWS auto scaling group and answers questions about it from its tags, size limits,
 * instances and suspended processes. Most lookups scan the tag list for the first tag whose key
 * matches exactly. A tag value can override the group's own setting, as with the max size. Nothing
 * is cached, so each call reads the wrapped group again.
 */
package pl.beltenex.spotty.core.model;

import com.amazonaws.services.autoscaling.model.Tag;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import pl.beltenex.spotty.core.commons.AwsAutoScalingGroup;
import pl.beltenex.spotty.core.commons.AwsInstance;
import pl.beltenex.spotty.core.utils.Filters;
import pl.beltenex.spotty.core.utils.Tags;

@AutoValue
public abstract class AutoScalingGroup {
    protected abstract AwsAutoScalingGroup group();

    public static AutoScalingGroup create(AwsAutoScalingGroup group) {
        return new AutoValue_AutoScalingGroup(group);
    }

    /**
     * When no tag passes the service-name filter, the value of the shared empty tag is returned
     * instead of failing.
     */
    public String serviceName() {
        return group().getTags().stream()
                .filter(Filters.isServiceName())
                .findFirst().orElse(Tags.EMPTY_AUTOSCALING_TAG)
                .getValue();
    }

    public String name() {
        return group().getAutoScalingGroupName();
    }

    public List<AwsInstance> instances() {
        return group().getAwsInstances();
    }

    public long instanceCount(Predicate<AwsInstance> filter) {
        return group().getAwsInstances().stream()
                .filter(filter)
                .count();
    }

    /**
     * A cw:spotty:max-size tag overrides the group's configured maximum; for example, a tag value
     * of 4 on a group with max 10 gives 4. A non-numeric tag value throws NumberFormatException
     * rather than falling back.
     */
    public int maxSizeValue() {
        return tagValue("cw:spotty:max-size")
                .map(Integer::parseInt)
                .orElseGet(group()::getMaxSize);
    }

    public Optional<Integer> intTagValue(String key) {
        return tagValue(key).map(Integer::valueOf);
    }

    public Optional<Tag> tag(String key) {
        return group().getTags().stream().filter(tag -> tag.getKey().equals(key)).findFirst();
    }

    public GroupSizes sizes() {
        int min = group().getMinSize();
        int desired = group().getDesiredCapacity();
        int max = group().getMaxSize();
        return GroupSizes.with(min, desired, max);
    }

    /**
     * The group counts as frozen when its suspended processes include AlarmNotification, compared
     * case-sensitively.
     */
    public boolean isFrozen() {
        return group().getSuspendedProcesses().stream()
                .anyMatch(process -> "AlarmNotification".equals(process));
    }

    public List<String> availabilityZones() {
        return group().getAvailabilityZones();
    }

    public int instanceCount() {
        return group().getAwsInstances().size();
    }

    public String launchConfigurationName() {
        return group().getLaunchConfigurationName();
    }

    public boolean isSpot() {
        return group().getTags().stream().anyMatch(Filters.isSpotGroupType());
    }

    public List<Tag> tags() {
        return group().getTags();
    }

    /**
     * The supplier runs only when no tag has this key; a present tag with an empty value is
     * returned as it is.
     */
    public String tagValue(String key, Supplier<String> defaultSupplier) {
        return group().getTags().stream()
                .filter(tag -> tag.getKey().equals(key))
                .findFirst().map(Tag::getValue)
                .orElseGet(defaultSupplier);
    }

    private Optional<String> tagValue(String key) {
        return tag(key).map(Tag::getValue);
    }
}
