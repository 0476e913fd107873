/*
 * Manages one service backed by an on-demand and a spot autoscaling group, each with its own
 * manager. It holds a mutable max size and frozen flag that update changes only when they differ,
 * pushing the max to the spot manager's tag or freezing and unfreezing both managers, and logging
 * each action. Stopping first drains the spot group by setting its max-size tag to 0 and polling
 * until desired reaches zero, then stops both managers and tags both groups disabled. Size queries
 * add the desired counts of both groups.
 */
package pl.beltenex.spotty.core.service;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.beltenex.spotty.core.logging.ActionLogger;
import pl.beltenex.spotty.core.logging.Actions;
import pl.beltenex.spotty.core.model.AutoScalingGroup;
import pl.beltenex.spotty.core.model.ServiceLocator;

public class SingleService implements Service {

    private static final Logger log = LoggerFactory.getLogger(SingleService.class);

    private final ServiceLocator locator;
    private final ActionLogger actionLogger;
    private final AwsOperationsFacade awsOperationsFacade;
    private final ManageOnDemandGroupService onDemand;
    private final ManageSpotGroupService spot;
    private int maxSize;
    private boolean frozen;

    SingleService(ServiceLocator locator, ActionLogger actionLogger, AwsOperationsFacade awsOperationsFacade,
                         ManageOnDemandGroupService onDemand, ManageSpotGroupService spot, int maxSize,
                         boolean frozen) {
        this.locator = locator;
        this.actionLogger = actionLogger;
        this.awsOperationsFacade = awsOperationsFacade;
        this.onDemand = onDemand;
        this.spot = spot;
        this.maxSize = maxSize;
        this.frozen = frozen;
    }

    @Override
    public String name() {
        return locator.name();
    }

    /**
     * Builds a new instance with only the locator's name changed; the same managers, logger and
     * current max size and frozen state are carried over, and this instance is left as it was.
     */
    @Override
    public Service updateName(String name) {
        return new SingleService(ServiceLocator.create(name, locator.onDemandGroup(), locator.spotGroup()),
                actionLogger, awsOperationsFacade, onDemand, spot, maxSize, frozen);
    }

    @Override
    public ServiceInfo info() {
        return ServiceInfo.builder()
                .name(locator.name())
                .onDemandGroup(locator.onDemandGroup())
                .spotGroup(locator.spotGroup())
                .maxSize(maxSize)
                .frozen(frozen)
                .build();
    }

    @Override
    public void start() {
        onDemand.start();
        spot.start();
    }

    /**
     * Migration runs on the common pool; managers stop and both groups are tagged disabled only
     * after the spot group reports desired zero, so the future may stay pending across many polls.
     */
    @Override
    public CompletableFuture<Void> stop() {
        return CompletableFuture.runAsync(this::migrateInstances)
                .thenAccept(ignore -> {
                    onDemand.stop();
                    spot.stop();

                    disable(locator.onDemandGroup());
                    disable(locator.spotGroup());
                });
    }

    /**
     * Lowers the spot max-size tag to 0, then re-reads the group every 30 seconds until its
     * desired count is 0; the uninterruptible sleep means an interrupt does not end the wait.
     */
    private void migrateInstances() {
        spot.setMaxSizeTag(0);
        while (!isSpotGroupEmpty()) {
            log.info("Waiting for {} to migrate all spots", locator.name());
            Uninterruptibles.sleepUninterruptibly(30, TimeUnit.SECONDS);
        }
    }

    private boolean isSpotGroupEmpty() {
        return awsOperationsFacade.autoScalingGroup(spot.groupName()).sizes().desired() == 0;
    }

    private void disable(String groupName) {
        awsOperationsFacade.createOrUpdateTag(groupName, "cw:spotty:enabled", Boolean.FALSE.toString());
    }

    @Override
    public void update(ServiceInfo info) {
        // Both fields must be present, so a partial info fails before anything changes; the max
        // size is applied before the frozen state.
        Preconditions.checkNotNull(info.maxSize());
        Preconditions.checkNotNull(info.frozen());

        setMaxSize(info.maxSize());
        setFrozen(info.frozen());
    }

    /**
     * Reads both groups live from the facade; e.g. desired 3 on-demand and 5 spot gives 8.
     */
    @Override
    public int currentSize() {
        AutoScalingGroup onDemands = awsOperationsFacade.autoScalingGroup(locator.onDemandGroup());
        AutoScalingGroup spots = awsOperationsFacade.autoScalingGroup(locator.spotGroup());

        return onDemands.sizes().desired() + spots.sizes().desired();
    }

    /**
     * A single service is its own only sub-service, so largest and smallest both return its
     * locator with the current size.
     */
    @Override
    public Optional<Pair<ServiceLocator, Integer>> largestSubService() {
        return Optional.of(Pair.of(locator, currentSize()));
    }

    @Override
    public Optional<Pair<ServiceLocator, Integer>> smallestSubService() {
        return Optional.of(Pair.of(locator, currentSize()));
    }

    private void setMaxSize(int size) {
        if (size != maxSize) {
            // The tag is written before the field changes, so if the write throws the old max is
            // kept and the next update with the same value tries again.
            spot.setMaxSizeTag(size);

            maxSize = size;
            actionLogger.log(name(), Actions.maxSizeUpdate(size));
        }
    }

    private void setFrozen(boolean shouldFreeze) {
        if (frozen == shouldFreeze) {
            return;
        }

        // Both managers change state before the action is logged, and the field is updated last.
        if (shouldFreeze) {
            onDemand.freeze();
            spot.freeze();
            actionLogger.log(name(), Actions.freeze());
        } else {
            onDemand.unfreeze();
            spot.unfreeze();
            actionLogger.log(name(), Actions.unfreeze());
        }
        frozen = shouldFreeze;
    }
}
