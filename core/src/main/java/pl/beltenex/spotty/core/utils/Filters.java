/*
 * Predicates over group tags and instances. They build on each other: isSpotGroupType extends
 * isGroupType, and isRequestTerminated extends isSpot.
 */
package pl.beltenex.spotty.core.utils;

import com.amazonaws.services.autoscaling.model.Tag;

import java.util.function.Predicate;

import pl.beltenex.spotty.core.commons.AwsInstance;
import pl.beltenex.spotty.core.model.SpotRequestStatus;

/**
 * Predicates over group tags and instances.
 */
public final class Filters {

    private Filters() {
    }

    public static Predicate<Tag> isServiceName() {
        // Only the key is compared, so a tag with this key matches whatever its value.
        return tag -> Tags.EMPTY_AUTOSCALING_TAG.getKey().equals(tag.getKey());
    }

    public static Predicate<Tag> isGroupType() {
        return tag -> Tags.SPOT_GROUP_TYPE_TAG.getKey().equals(tag.getKey());
    }

    public static Predicate<Tag> isSpotGroupType() {
        // The key and the value must both match, so a group-type tag with value "on-demand" fails.
        return isGroupType().and(tag -> Tags.SPOT_GROUP_TYPE_TAG.getValue().equals(tag.getValue()));
    }

    public static Predicate<AwsInstance> isSpot() {
        return instance -> instance.spotRequestDetails() != null;
    }

    public static Predicate<AwsInstance> isRequestTerminated() {
        // The and short-circuits, so spotRequestDetails is read only when it is non-null. A null
        // status counts as not interrupted.
        return isSpot().and(instance -> instance.spotRequestDetails().getStatus() != null
                && SpotRequestStatus.isInstanceInterrupted(instance.spotRequestDetails().getStatus().getCode()));
    }

    public static Predicate<AwsInstance> isNotProcessed() {
        // Null tags count as no tags. contains uses EC2 Tag equality, so the value must also
        // match: a tag with the same key but any other value still counts as not processed.
        return instance -> !Aws.getOrEmpty(instance.tags()).contains(Tags.SPOT_REQUEST_PROCESSED);
    }

    public static Predicate<AwsInstance> isInService() {
        // The exact string "InService" is required. Null details, or any other lifecycle state,
        // give false.
        return instance -> instance.autoScalingDetails() != null
                && "InService".equals(instance.autoScalingDetails().getLifecycleState());
    }
}
