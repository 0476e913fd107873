/*
 * Runs a periodic scan for one on-demand auto scaling group that moves its instances to spot
 * capacity when spot markets are cheap enough, and shrinks the group through the facade. start
 * clears migration tags and then schedules scanSpotInstancePrices at a fixed rate, and stop
 * cancels that task. Each scan first checks whether migration is suspended, a state that
 * ManageSpotGroupService sets through the facade after spot requests end. The group is fetched
 * anew through the facade on each use rather than held in a field.
 */
package pl.beltenex.spotty.core.service;

import java.math.BigDecimal;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.config.IntervalTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

import pl.beltenex.spotty.core.model.AutoScalingGroup;
import pl.beltenex.spotty.core.model.ServiceLocator;

/**
 * Prototype scope gives each ServiceLocator its own instance, with its own scheduled task.
 */
@Component
@Scope("prototype")
public class ManageOnDemandGroupService implements AutoScalingGroupAware {
    private static final Logger log = LoggerFactory.getLogger(ManageOnDemandGroupService.class);
    private final ServiceLocator locator;

    @Autowired
    private ScheduledTaskRegistrar taskRegistrar;
    @Autowired
    private AwsOperationsFacade awsOperationsFacade;

    /**
     * Fixed-rate period in milliseconds, the unit IntervalTask takes.
     */
    @Value("${spotty.check.interval.ondemand}")
    private int checkStatusInterval;

    private ScheduledTask scheduledTask;

    public ManageOnDemandGroupService(ServiceLocator locator) {
        this.locator = locator;
    }

    @Override
    public AutoScalingGroup getAutoScalingGroup() {
        return onDemandGroup();
    }

    /**
     * Tags are cleared on every call, but the scan is scheduled only when no task is held, so
     * calling start twice does not double the scans.
     */
    public void start() {
        awsOperationsFacade.clearOutMigrationTags(onDemandGroup());
        if (scheduledTask == null) {
            scheduledTask = taskRegistrar.scheduleFixedRateTask(new IntervalTask(this::scanSpotInstancePrices, checkStatusInterval));
        }
    }

    public void stop() {
        if (scheduledTask != null) {
            scheduledTask.cancel();
            // Resetting to null lets a later start schedule the scan again.
            scheduledTask = null;
        }
    }

    public void freeze() {
        log.info("Freezing {}", locator.onDemandGroup());
        awsOperationsFacade.freeze(locator.onDemandGroup());
    }

    public void unfreeze() {
        log.info("Unfreezing {}", locator.onDemandGroup());
        awsOperationsFacade.unfreeze(locator.onDemandGroup());
    }

    void scanSpotInstancePrices() {
        // While migration is suspended, the whole scan is skipped, including shrinking the group;
        // the log shows the suspension tag's value.
        if (awsOperationsFacade.isMigrationSuspended(onDemandGroup())) {
            log.info("In group {} migrations from on-demand to spots is suspended till {}", locator.onDemandGroup(), onDemandGroup().tag("cw:spotty:suspended-migration-to-spots-till"));
        } else {
            runScanSpotInstancePrices();
        }
    }

    private void runScanSpotInstancePrices() {
        log.info("Scan on-demand instances in group: {}", locator.onDemandGroup());

        BigDecimal spotBidPrice = awsOperationsFacade.fetchSpotBidPrice(locator);
        List<String> onDemandsEligibleForMigration = awsOperationsFacade.instancesEligibleForMigration(locator);
        // Migration needs both a non-empty list of eligible instances and every spot market of the
        // spot group below the bid price; an empty list skips the market check entirely.
        if (meetsCriteriaForMigration(spotBidPrice, onDemandsEligibleForMigration)) {
            log.info("On demand instances in {} eligible for migration: {}", locator.onDemandGroup(), onDemandsEligibleForMigration);
            awsOperationsFacade.initiateInstanceMigration(locator, onDemandsEligibleForMigration);
        }

        // Shrinking runs on each scan that is not suspended, whether or not a migration was
        // started.
        awsOperationsFacade.shrinkOnDemandGroupIfNeeded(locator);
    }

    private boolean meetsCriteriaForMigration(BigDecimal bidPrice, List<String> instances) {
        return !instances.isEmpty() && awsOperationsFacade.allSpotMarketsBelow(bidPrice, locator.spotGroup());
    }

    private AutoScalingGroup onDemandGroup() {
        return awsOperationsFacade.autoScalingGroup(locator.onDemandGroup());
    }
}
