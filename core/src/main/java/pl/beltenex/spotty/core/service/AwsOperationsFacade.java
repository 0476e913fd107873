/*
 * Reads and changes auto scaling groups through an AutoScalingGroupsCache, invalidating a group's
 * cache entry after writes so that later reads fetch it fresh. It does two jobs for a service's
 * spot and on-demand group pair. The first is moving one unit of desired capacity between groups.
 * The second is a two-step migration of on-demand capacity to spots, driven by tags on the
 * on-demand group. initiateInstanceMigration raises the spot desired size, records the spot count
 * to wait for, and increments a decrease-by counter. A later shrinkOnDemandGroupIfNeeded lowers
 * the on-demand desired size once that many spots are in service, decrementing the counter and
 * dropping the expected-count tag when it reaches zero.
 */
package pl.beltenex.spotty.core.service;

import com.amazonaws.services.autoscaling.model.LaunchConfiguration;
import com.amazonaws.services.autoscaling.model.Tag;
import com.amazonaws.services.ec2.model.InstanceStateName;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.beltenex.spotty.core.aws.AutoScalingGroupsCache;
import pl.beltenex.spotty.core.commons.AutoScalingOperations;
import pl.beltenex.spotty.core.commons.AwsAutoScalingGroup;
import pl.beltenex.spotty.core.commons.AwsInstance;
import pl.beltenex.spotty.core.commons.InstanceOperations;
import pl.beltenex.spotty.core.commons.LaunchConfigurationDiscovery;
import pl.beltenex.spotty.core.commons.LaunchConfigurationOperations;
import pl.beltenex.spotty.core.logging.ActionLogger;
import pl.beltenex.spotty.core.logging.Actions;
import pl.beltenex.spotty.core.model.AutoScalingGroup;
import pl.beltenex.spotty.core.model.GroupSizes;
import pl.beltenex.spotty.core.model.ServiceLocator;
import pl.beltenex.spotty.core.model.SpotMarketGroup;
import pl.beltenex.spotty.core.utils.Aws;
import pl.beltenex.spotty.core.utils.Comparators;
import pl.beltenex.spotty.core.utils.Filters;
import pl.beltenex.spotty.core.visitor.Visitors;

@Component
public class AwsOperationsFacade {

    private static final Logger log = LoggerFactory.getLogger(AwsOperationsFacade.class);

    private final Clock clock;

    private final ActionLogger actionLogger;

    private final AutoScalingGroupsCache autoScalingGroupsCache;

    private final AutoScalingOperations autoScalingOperations;

    private final LaunchConfigurationOperations launchConfigurationOperations;

    private final LaunchConfigurationDiscovery launchConfigurationDiscovery;

    private final InstanceOperations instanceOperations;

    private final ManageSpotPricesService manageSpotPricesService;

    /**
     * Minimum minutes into an instance's running hour before closeToFullHour(AwsInstance) accepts
     * it for migration.
     */
    private final int closeToFullHour;

    private final ProcessedOnDemandsCache processedOnDemandsCache;

    /**
     * Minutes added to the clock's current time to build the suspended-migration-to-spots-till
     * value.
     */
    private final int suspensionWindow;

    public AwsOperationsFacade(Clock clock,
                               ActionLogger actionLogger,
                               AutoScalingGroupsCache autoScalingGroupsCache,
                               AutoScalingOperations autoScalingOperations,
                               LaunchConfigurationOperations launchConfigurationOperations,
                               LaunchConfigurationDiscovery launchConfigurationDiscovery,
                               InstanceOperations instanceOperations,
                               ManageSpotPricesService manageSpotPricesService,
                               @Value("${spotty.close.to.full.hour}") int closeToFullHour,
                               @Value("${spotty.migration.to.spots.suspension.window.in.minutes}") int suspensionWindow,
                               ProcessedOnDemandsCache processedOnDemandsCache) {
        this.clock = clock;
        this.actionLogger = actionLogger;
        this.autoScalingGroupsCache = autoScalingGroupsCache;
        this.autoScalingOperations = autoScalingOperations;
        this.launchConfigurationOperations = launchConfigurationOperations;
        this.launchConfigurationDiscovery = launchConfigurationDiscovery;
        this.instanceOperations = instanceOperations;
        this.manageSpotPricesService = manageSpotPricesService;
        this.closeToFullHour = closeToFullHour;
        this.suspensionWindow = suspensionWindow;
        this.processedOnDemandsCache = processedOnDemandsCache;
    }

    /**
     * Each call reads from the cache, so a group fetched right after a write is current only
     * because every writer here invalidates that group's entry.
     */
    public AutoScalingGroup autoScalingGroup(String groupName) {
        AwsAutoScalingGroup autoScalingGroup = autoScalingGroupsCache.autoScalingGroup(groupName);
        return AutoScalingGroup.create(autoScalingGroup);
    }

    /**
     * The filter does the actual resizing; findFirst stops at the first pair that moved one unit,
     * so later pairs are never touched. If no pair can move a unit, it throws.
     */
    public void balance(ServiceLocator decreaseService, ServiceLocator increaseService) {

        log.info("Found imbalance between {} and {}", decreaseService.name(), increaseService.name());

        List<Pair<String, String>> migrationOrder = migrationOrder(decreaseService, increaseService);

        migrationOrder.stream()
                .peek(groups -> log.info("Trying to balance from {} to {}", groups.getLeft(), groups.getRight()))
                .filter(this::balanceBetweenGroups)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(String.format("Unable to balance between zones, from: %s to: %s", decreaseService, increaseService)));

    }

    /**
     * When spot markets are below the bid, the order is spot→spot, on-demand→spot,
     * on-demand→on-demand, spot→on-demand. Otherwise only the last two pairs are tried, so no
     * capacity is pushed into a spot group that cannot currently win its bid.
     */
    private List<Pair<String, String>> migrationOrder(ServiceLocator decreaseService, ServiceLocator increaseService) {

        ImmutableList.Builder<Pair<String, String>> builder = ImmutableList.builder();

        if (migrationToSpotsPossible(increaseService)) {
            builder.add(Pair.of(decreaseService.spotGroup(), increaseService.spotGroup()),
                    Pair.of(decreaseService.onDemandGroup(), increaseService.spotGroup()));
        }

        builder.add(Pair.of(decreaseService.onDemandGroup(), increaseService.onDemandGroup()),
                Pair.of(decreaseService.spotGroup(), increaseService.onDemandGroup()));

        return builder.build();
    }

    /**
     * The bid comes from the spot group's launch configuration and is checked against the spot
     * markets built from that same group.
     */
    private boolean migrationToSpotsPossible(ServiceLocator locator) {
        BigDecimal bidPrice = fetchSpotBidPrice(locator);
        return allSpotMarketsBelow(bidPrice, locator.spotGroup());
    }

    /**
     * The delete call runs only if the tag exists, but the cache entry is invalidated either way.
     */
    public void deleteTag(AutoScalingGroup group, String tagKey) {
        group.tag(tagKey).ifPresent(autoScalingOperations::deleteTag);
        autoScalingGroupsCache.invalidate(group.name());

        log.info("Deleted {} tag from group {}", tagKey, group);
    }

    public void resize(String groupName, GroupSizes sizes) {
        autoScalingOperations.setSizes(groupName, sizes.min(), sizes.desired(), sizes.max());

        autoScalingGroupsCache.invalidate(groupName);
        log.info("Group {} successfully changed sizes. Now = {}", groupName, sizes);
    }

    public void createOrUpdateTag(String groupName, String key, String value) {
        createOrUpdateTagWithoutCacheRefresh(groupName, key, value);
        autoScalingGroupsCache.invalidate(groupName);
    }

    /**
     * The decrease-by counter is reset to "0" rather than removed, so needDecreaseOnDemandSize
     * sees a value that is not above zero and shrinking stops. The expected-count tag is deleted
     * outright.
     */
    void clearOutMigrationTags(AutoScalingGroup onDemandGroup) {
        createOrUpdateTag(onDemandGroup.name(), "cw:spotty:decrease-on-demand-size-by", "0");
        deleteTag(onDemandGroup, "cw:spotty:expected-health-spot-count");
    }

    /**
     * Clears the migration tags first, then stamps the end of the suspension window.
     * isMigrationSuspended compares against that stamp.
     */
    void suspendOnDemandsMigrationToSpots(AutoScalingGroup onDemandGroup) {
        clearOutMigrationTags(onDemandGroup);
        createOrUpdateTag(onDemandGroup.name(), "cw:spotty:suspended-migration-to-spots-till", calculateSuspensionEndTime());
    }

    /**
     * The value is an ISO local date-time with no zone, computed from the injected clock. With a
     * 30 minute window it is the current local time plus 30 minutes.
     */
    private String calculateSuspensionEndTime() {
        LocalDateTime suspensionEndTime = now().plusMinutes(suspensionWindow);
        return suspensionEndTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    /**
     * A missing tag means not suspended. Otherwise the group counts as suspended only while now is
     * strictly before the stored time. A malformed value makes LocalDateTime.parse throw instead
     * of returning false.
     */
    boolean isMigrationSuspended(AutoScalingGroup onDemandGroup) {
        return onDemandGroup.tag("cw:spotty:suspended-migration-to-spots-till")
                .map(t -> {

                    LocalDateTime now = now();
                    LocalDateTime suspendTill = LocalDateTime.parse(t.getValue());

                    log.info("Checking if on-demands migration to spots us suspended - now: {}, till: {}", now, suspendTill);
                    return now.isBefore(suspendTill);
                }).orElse(false);
    }

    public void freeze(String groupName) {
        autoScalingOperations.freeze(groupName);
    }

    public void unfreeze(String groupName) {
        autoScalingOperations.unfreeze(groupName);
    }

    public void deleteLaunchConfiguration(String name) {
        launchConfigurationOperations.deleteLaunchConfiguration(name);
    }

    public void deleteAutoScalingGroup(String name) {
        autoScalingOperations.deleteForcefully(name);

        autoScalingGroupsCache.invalidate(name);
    }

    /**
     * Moves exactly one desired unit, and only if the decrease group stays at or above its min and
     * the increase group at or below its max. For example, a decrease group with desired 3 and min
     * 3 yields difference 0 and returns false, so balance tries the next pair.
     */
    boolean balanceBetweenGroups(Pair<String, String> groups) {

        AutoScalingGroup decreaseGroup = autoScalingGroup(groups.getLeft());
        AutoScalingGroup increaseGroup = autoScalingGroup(groups.getRight());

        int possibleDifference = findPossibleDifference(decreaseGroup.sizes(), increaseGroup.sizes(), 1);
        if (possibleDifference == 1) {
            resize(decreaseGroup.name(), decreaseGroup.sizes().decreaseDesired());
            resize(increaseGroup.name(), increaseGroup.sizes().increaseDesired());
            return true;
        } else {
            return false;
        }
    }

    /**
     * The spot price string comes from the spot group's launch configuration. The result is null
     * when that configuration has no spot price set.
     */
    BigDecimal fetchSpotBidPrice(ServiceLocator locator) {

        String spotPrice = launchConfiguration(
                launchConfigurationName(locator.spotGroup())).getSpotPrice();

        return spotPrice != null ? new BigDecimal(spotPrice) : null;
    }

    /**
     * Moves as much of desiredDifference as both groups' bounds allow. Example: desiredDifference
     * 3, decrease group desired 5 and min 3, increase group desired 2 and max 10. A difference of
     * 3 fails (5-3=2<3), 2 fits, so 2 is moved and a warning is logged.
     */
    void resizeCapacityOfGroups(String decreaseGroupName, String increaseGroupName, int desiredDifference) {

        GroupSizes decreaseGroupSizes = autoScalingGroup(decreaseGroupName).sizes();
        GroupSizes increaseGroupSizes = autoScalingGroup(increaseGroupName).sizes();

        int possibleDifference = findPossibleDifference(decreaseGroupSizes, increaseGroupSizes, desiredDifference);

        if (possibleDifference == 0) {
            log.warn("Unable to decrease desired size in group {} ({}) and increase desired size in group {} ({})",
                    decreaseGroupName, decreaseGroupSizes,
                    increaseGroupName, increaseGroupSizes);
        } else {
            logIfDesiredChangeNotPossible(decreaseGroupName, increaseGroupName, desiredDifference, possibleDifference);

            resize(decreaseGroupName, decreaseGroupSizes.decreaseDesiredBy(possibleDifference));
            resize(increaseGroupName, increaseGroupSizes.increaseDesiredBy(possibleDifference));
        }

    }

    /**
     * The target desired size is checked against the group's current max, not the max carried in
     * targetSizes.
     */
    boolean increaseCapacityOfGroup(AutoScalingGroup group, GroupSizes targetSizes) {

        String groupName = group.name();

        Integer maxSize = group.sizes().max();
        if (targetSizes.desired() <= maxSize) {
            resize(groupName, targetSizes);
            return true;
        } else {
            log.warn("Cannot increase {} group capacity! Already at max size={}", groupName, maxSize);
            return false;
        }
    }

    /**
     * Always acts on the locator's spot group. The desired size drops by decreaseBy only if the
     * result stays at or above the current min; nothing is resized otherwise.
     */
    boolean decreaseCapacityOfGroup(ServiceLocator locator, int decreaseBy) {

        String groupName = locator.spotGroup();
        AutoScalingGroup group = autoScalingGroup(groupName);

        GroupSizes targetSizes = group.sizes().decreaseDesiredBy(decreaseBy);

        Integer minSize = group.sizes().min();
        if (targetSizes.desired() >= minSize) {

            resize(groupName, targetSizes);
            return true;
        } else {
            log.warn("Cannot decrease {} group capacity! Already at min size={}", groupName, minSize);
            return false;
        }

    }

    /**
     * Prices are fetched once for the markets derived from the group and its launch configuration.
     * That result is visited twice: once for the log line and once for the all-below-bid answer.
     */
    boolean allSpotMarketsBelow(BigDecimal spotBidPrice, String spotGroupName) {

        AutoScalingGroup spot = autoScalingGroup(spotGroupName);
        LaunchConfiguration launchConfiguration = launchConfiguration(spot.launchConfigurationName());

        SpotMarketGroup prices = manageSpotPricesService.getPrices(Aws.spotMarkets(spot, launchConfiguration));
        log.info("Check spot prices for group {}, max bid: {}, spot markets: {}", spotGroupName, spotBidPrice,
                prices.accept(Visitors.Market.marketStatuses(spotBidPrice)));

        return prices.accept(Visitors.Market.allBelowBidPrice(spotBidPrice));
    }

    /**
     * An instance qualifies only if it is running, at least closeToFullHour minutes into its hour,
     * and not yet in processedOnDemandsCache. The qualifying ids are capped at desired minus min.
     * For example, desired 5 and min 3 allow at most 2 ids, whatever the number of matches.
     */
    List<String> instancesEligibleForMigration(ServiceLocator locator) {

        AutoScalingGroup onDemand = autoScalingGroup(locator.onDemandGroup());

        List<AwsInstance> instances = onDemand.instances();
        log.info("Check on-demand running minutes for group {}, instances: {}", locator.onDemandGroup(), sorted(instances));

        return instances.stream()
                .filter(instance -> InstanceStateName.fromValue(instance.state()).equals(InstanceStateName.Running))
                .filter(this::closeToFullHour)
                .filter(this::notAlreadyProcessed)
                .map(AwsInstance::instanceId)
                .limit(maxNumberOfInstancesEligibleForMigration(onDemand))
                .collect(Collectors.toList());
    }

    /**
     * Requires a non-empty list. Only the first id is put in processedOnDemandsCache, matching the
     * single spot unit added. Tags are written only if the spot increase stayed within max. They
     * are written without cache refresh and followed by one invalidate of the on-demand group. The
     * counter becomes the existing tag value plus 1, or 1 when the tag is absent.
     */
    void initiateInstanceMigration(ServiceLocator locator, List<String> onDemandsToMigrate) {

        Preconditions.checkArgument(onDemandsToMigrate != null && !onDemandsToMigrate.isEmpty());

        AutoScalingGroup onDemand = autoScalingGroup(locator.onDemandGroup());
        AutoScalingGroup spot = autoScalingGroup(locator.spotGroup());

        GroupSizes increasedSpotDesiredSize = spot.sizes().increaseDesired();
        boolean increased = increaseCapacityOfGroup(spot, increasedSpotDesiredSize);

        if (increased) {
            processedOnDemandsCache.put(onDemandsToMigrate.get(0));
            createOrUpdateTagWithoutCacheRefresh(onDemand.name(),
                    "cw:spotty:expected-health-spot-count", String.valueOf(increasedSpotDesiredSize.desired()));

            updateDecreaseOnDemandByTagWithoutCacheRefresh(onDemand, nextDecreaseBy(onDemand, 1, 1));

            autoScalingGroupsCache.invalidate(onDemand.name());

            actionLogger.log(locator.name(), Actions.instanceMigrationToSpots(increasedSpotDesiredSize, onDemandsToMigrate));
        }
    }

    /**
     * Acts only when the in-service spot count has reached the expected-count tag and the
     * decrease-by counter is above zero. If the decreased sizes are not valid(), nothing is
     * resized, the counter is set to 0 and the expected-count tag is deleted. If they are valid,
     * the counter drops by one and the expected-count tag is removed once the counter reaches 0.
     */
    void shrinkOnDemandGroupIfNeeded(ServiceLocator locator) {

        AutoScalingGroup onDemand = autoScalingGroup(locator.onDemandGroup());
        AutoScalingGroup spot = autoScalingGroup(locator.spotGroup());

        if (expectedCountOfHealthySpots(onDemand, spot) && needDecreaseOnDemandSize(onDemand)) {

            GroupSizes decreaseOnDemandDesiredSize = onDemand.sizes().decreaseDesired();
            int nextDecreaseBy = decreaseOnDemandDesiredIfPossible(onDemand, decreaseOnDemandDesiredSize);

            updateDecreaseOnDemandByTagWithoutCacheRefresh(onDemand, nextDecreaseBy);

            deleteExpectedHealthySpotCountIfMigrationCompletedWithoutCacheRefresh(nextDecreaseBy, onDemand);

            if (decreaseOnDemandDesiredSize.valid()) {
                actionLogger.log(locator.name(), Actions.shrinkOnDemands(decreaseOnDemandDesiredSize));
            }
        }
    }

    /**
     * The group's entry is invalidated because the cached group carries its instances, tags
     * included.
     */
    void createOrUpdateInstanceTag(String groupName, String instanceId, com.amazonaws.services.ec2.model.Tag tag) {
        instanceOperations.tag(instanceId, Collections.singletonList(tag));
        autoScalingGroupsCache.invalidate(groupName);
    }

    /**
     * The number of instances that can leave the group before its desired size would reach its
     * min.
     */
    private int maxNumberOfInstancesEligibleForMigration(AutoScalingGroup group) {
        return group.sizes().desired() - group.sizes().min();
    }

    /**
     * Used only for logging. Instances are ordered by minute of hour descending, then by state,
     * and each is rendered by workMessage.
     */
    private List<String> sorted(List<AwsInstance> instances) {
        return instances.stream()
                .sorted(Comparators.minuteOfHour()
                        .reversed()
                        .thenComparing(Comparators.instanceState()))
                .map(this::workMessage)
                .collect(Collectors.toList());
    }

    /**
     * Returns the next counter value: the current decrease-by tag minus 1, or 0 if the tag is
     * absent. It returns 0 without resizing when the sizes are not valid().
     */
    private int decreaseOnDemandDesiredIfPossible(AutoScalingGroup onDemand, GroupSizes decreaseOnDemandDesiredSize) {
        if (decreaseOnDemandDesiredSize.valid()) {

            resize(onDemand.name(), decreaseOnDemandDesiredSize);
            return nextDecreaseBy(onDemand, -1, 0);
        }
        return 0;
    }

    /**
     * The tag targets the group itself and has propagate-at-launch off, so instances the group
     * launches do not get it.
     */
    private void createOrUpdateTagWithoutCacheRefresh(String groupName, String key, String value) {
        Tag tag = new Tag()
                .withResourceId(groupName)
                .withResourceType("auto-scaling-group")
                .withKey(key)
                .withValue(value)
                .withPropagateAtLaunch(false);

        autoScalingOperations.createOrUpdateTag(tag);

        log.info("Configured {} tag with value {} in group {}", key, value, groupName);
    }

    private void updateDecreaseOnDemandByTagWithoutCacheRefresh(AutoScalingGroup onDemand, int targetValue) {
        createOrUpdateTagWithoutCacheRefresh(
                onDemand.name(),
                "cw:spotty:decrease-on-demand-size-by", String.valueOf(targetValue));
    }

    /**
     * Example: a tag value of 2 with difference -1 gives 1. A missing or non-integer tag, if
     * intTagValue yields empty, gives defaultDifference.
     */
    private int nextDecreaseBy(AutoScalingGroup onDemand, int difference, int defaultDifference) {
        return onDemand
                .intTagValue("cw:spotty:decrease-on-demand-size-by")
                .map(value -> value + difference)
                .orElse(defaultDifference);
    }

    /**
     * A counter at or below zero means no on-demand decrease is pending, so the expected-count tag
     * no longer applies. This goes through deleteTag, which does invalidate the cache.
     */
    private void deleteExpectedHealthySpotCountIfMigrationCompletedWithoutCacheRefresh(int nextDecreaseBy, AutoScalingGroup onDemand) {
        if (nextDecreaseBy <= 0) {
            deleteTag(onDemand, "cw:spotty:expected-health-spot-count");
        }
    }

    /**
     * Counts spot instances that pass Filters.isInService() against the tag value. A missing tag
     * gives false, which blocks shrinking.
     */
    private boolean expectedCountOfHealthySpots(AutoScalingGroup onDemand, AutoScalingGroup spot) {
        return onDemand
                .intTagValue("cw:spotty:expected-health-spot-count")
                .map(count -> spot.instanceCount(Filters.isInService()) >= count)
                .orElse(false);
    }

    private boolean needDecreaseOnDemandSize(AutoScalingGroup onDemand) {
        return onDemand
                .intTagValue("cw:spotty:decrease-on-demand-size-by")
                .map(value -> value > 0)
                .orElse(false);
    }

    /**
     * Produces strings such as "id=<id>|state=running|time=52min" for the log.
     */
    private String workMessage(AwsInstance instance) {
        return Joiner.on("|")
                .join("id=" + instance.instanceId(),
                        "state=" + instance.state(),
                        "time=" + Aws.minutesOfRunningHour(instance) + "min");
    }

    private void logIfDesiredChangeNotPossible(String decreaseGroup, String increaseGroup, int desired, int possible) {
        if (possible < desired) {
            log.warn("Required capacity resize difference ({}) for groups ({}/{}) cannot be reached, using possible ({}) instead",
                    desired, decreaseGroup, increaseGroup, possible);
        }
    }

    /**
     * Tries desiredDifference, then desiredDifference-1, down to 1, and returns the first value
     * that keeps the decrease group at or above its min and the increase group at or below its
     * max. Returns 0 when none fits or when desiredDifference is 0, because no value is tried.
     */
    private int findPossibleDifference(GroupSizes decreaseGroup, GroupSizes increaseGroup, int desiredDifference) {
        return IntStream
                .iterate(desiredDifference, i -> i - 1).limit(desiredDifference)
                .filter(diff ->
                        decreaseGroup.desired() - diff >= decreaseGroup.min() && increaseGroup.desired() + diff <= increaseGroup.max()
                )
                .findFirst().orElse(0);
    }

    private LaunchConfiguration launchConfiguration(String launchConfigurationName) {
        return launchConfigurationDiscovery.getLaunchConfiguration(launchConfigurationName);
    }

    private String launchConfigurationName(String groupName) {
        return autoScalingGroup(groupName).launchConfigurationName();
    }

    /**
     * The comparison is inclusive: with a threshold of 50, an instance at minute 50 qualifies.
     */
    private boolean closeToFullHour(AwsInstance instance) {
        return Aws.minutesOfRunningHour(instance) >= closeToFullHour;
    }

    /**
     * Keeps an instance picked by initiateInstanceMigration from being returned again while the
     * cache holds its id.
     */
    private boolean notAlreadyProcessed(AwsInstance instance) {
        return !processedOnDemandsCache.contains(instance.instanceId());
    }

    /**
     * Both suspension stamping and checking use the injected clock, so they agree on the zone and
     * on the source of time.
     */
    private LocalDateTime now() {
        return LocalDateTime.now(clock);
    }
}
