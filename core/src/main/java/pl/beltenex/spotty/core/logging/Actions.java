/*
 * Builds Action values with fixed wording, one factory for each ActionType except AWS, which is
 * only made from Auto Scaling activities. Each factory turns its arguments into a description of
 * what changed and a reason for it, and then goes through the private action helper. The class
 * holds no state and cannot be instantiated.
 */
package pl.beltenex.spotty.core.logging;

import com.amazonaws.services.ec2.model.SpotInstanceRequest;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import pl.beltenex.spotty.core.commons.AwsInstance;
import pl.beltenex.spotty.core.model.GroupSizes;
import pl.beltenex.spotty.core.model.ServiceLocator;

public final class Actions {

    private Actions() {
    }

    public static Action freeze() {

        return action(ActionType.FREEZE,
                "Service has been frozen. No auto-scaling events will occur",
                "Service FREEZE has been requested");
    }

    /**
     * Example: max (a, 5) and min (b, 2) give the reason "There was a difference of 3 instance(s)
     * between a (5) and b (2)". The locators print through their own toString.
     */
    public static Action balanceBetweenZones(Pair<ServiceLocator, Integer> max, Pair<ServiceLocator, Integer> min) {

        ServiceLocator maxName = max.getKey();
        ServiceLocator minName = min.getKey();
        Integer maxCount = max.getValue();
        Integer minCount = min.getValue();

        return action(ActionType.BALANCE_BETWEEN_ZONES,
                String.format("Re-balance between sub-services %s and %s triggered", maxName, minName),
                String.format("There was a difference of %d instance(s) between %s (%d) and %s (%d)",
                        maxCount - minCount, maxName, maxCount, minName, minCount));
    }

    /**
     * The reason gives the list size first and then the list itself, so both count and ids appear
     * in the log.
     */
    public static Action instanceMigrationToSpots(GroupSizes newSpotSizes, List<String> onDemandsToMigrate) {

        return action(ActionType.INSTANCE_MIGRATION_TO_SPOTS,
                String.format("Increased desired capacity in spot group, new sizes: %s", newSpotSizes),
                String.format("Found %d instance(s) eligible for migration: %s",
                        onDemandsToMigrate.size(), onDemandsToMigrate));
    }

    public static Action shrinkOnDemands(GroupSizes newOnDemandSizes) {

        return action(ActionType.SHRINK_ON_DEMANDS,
                String.format("Decreased desired capacity in on-demand group, new sizes: %s", newOnDemandSizes),
                "Met expected count of healthy spots, needed to shrink on-demands");
    }

    /**
     * Each instance's spot request is reduced to "requestId => instanceId" and the parts are
     * joined inside brackets, so an empty list prints as "[]". A null spot request fails in
     * SpotRequestDetails with a NullPointerException.
     */
    public static Action instanceReturnToOnDemands(List<AwsInstance> terminatedRequests, GroupSizes onDemandSizes) {

        int terminatedSpots = terminatedRequests.size();

        String requestsDetails = terminatedRequests.stream()
                .map(AwsInstance::spotRequestDetails)
                .map(SpotRequestDetails::new)
                .map(Object::toString)
                .collect(Collectors.joining(", ", "[", "]"));

        return action(ActionType.INSTANCE_RETURN_TO_ON_DEMANDS,
                String.format("Increased desired capacity in on-demand group by %d, new sizes: %s", terminatedSpots, onDemandSizes),
                String.format("Following requests were marked for termination: %s", requestsDetails));
    }

    /**
     * terminationPeriod is in milliseconds and is truncated to whole seconds: 90000 prints 90 and
     * 1500 prints 1.
     */
    public static Action shrinkSpots(int terminatedSpots, long terminationPeriod) {

        return action(ActionType.SHRINK_SPOTS,
                String.format("Decreased desired capacity in spot group by %d", terminatedSpots),
                String.format("Termination period of %d seconds has passed", TimeUnit.MILLISECONDS.toSeconds(terminationPeriod)));
    }

    public static Action maxSizeUpdate(int newMaxSize) {

        return action(ActionType.MAX_SIZE_UPDATE,
                String.format("Spot group max size tag has been updated, new size: %d", newMaxSize),
                "Max size tag change has been requested");
    }

    public static Action unfreeze() {

        return action(ActionType.UNFREEZE,
                "Service freeze has been released. Auto-scaling events will occur again",
                "Service UNFREEZE has been requested");
    }

    /**
     * The one place that builds an Action, so every factory above goes through Action.create and
     * its null checks.
     */
    private static Action action(ActionType type, String description, String reason) {
        return Action.create(type, description, reason);
    }

    /**
     * Keeps only the two ids of a spot request, so the log text stays short.
     */
    private static class SpotRequestDetails {

        private final String spotRequestId;
        private final String instanceId;

        SpotRequestDetails(SpotInstanceRequest spotInstanceRequest) {
            Preconditions.checkNotNull(spotInstanceRequest);
            this.spotRequestId = spotInstanceRequest.getSpotInstanceRequestId();
            this.instanceId = spotInstanceRequest.getInstanceId();
        }

        @Override
        public String toString() {
            // A request with no instance yet prints its instance id as "null".
            return String.join(" => ", spotRequestId, instanceId);
        }
    }
}
