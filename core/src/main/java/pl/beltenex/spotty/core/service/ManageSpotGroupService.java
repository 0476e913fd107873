/*
 * Watches one spot auto scaling group and hands capacity back to its paired on-demand group when
 * spot requests are terminated. start schedules two tasks: a fixed-rate scan of spot requests and
 * a cron-driven max-size update delegated to UpdateSpotGroupMaxSizeService. A scan picks instances
 * whose request is terminated and not yet tagged as processed, and suspends on-demand-to-spot
 * migration. It then raises the on-demand desired capacity by their count and tags them as
 * processed. Two minutes later it lowers the spot group by the same count. Groups are looked up
 * through the facade on each use.
 */
package pl.beltenex.spotty.core.service;

import com.amazonaws.services.autoscaling.model.AutoScalingInstanceDetails;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.IntervalTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

import pl.beltenex.spotty.core.commons.AwsInstance;
import pl.beltenex.spotty.core.logging.ActionLogger;
import pl.beltenex.spotty.core.logging.Actions;
import pl.beltenex.spotty.core.model.AutoScalingGroup;
import pl.beltenex.spotty.core.model.GroupSizes;
import pl.beltenex.spotty.core.model.ServiceLocator;
import pl.beltenex.spotty.core.utils.Filters;
import pl.beltenex.spotty.core.utils.Tags;

@Component
@Scope("prototype")
public class ManageSpotGroupService implements AutoScalingGroupAware {
    private static final Logger log = LoggerFactory.getLogger(ManageSpotGroupService.class);
    private final ServiceLocator locator;
    @Autowired
    private ActionLogger actionLogger;
    @Autowired
    private AwsOperationsFacade awsOperationsFacade;
    @Autowired
    private ScheduledTaskRegistrar taskRegistrar;
    @Autowired
    private UpdateSpotGroupMaxSizeService maxSizeUpdater;

    @Value("${spotty.check.interval.spot}")
    private long checkStatusInterval;
    @Value("${spotty.check.cron.update-max-size}")
    private String updateMaxSizeCron;

    /**
     * Holds the two recurring tasks created by start; an empty list means the service is not
     * running.
     */
    private List<ScheduledTask> scheduledTasks;

    public ManageSpotGroupService(ServiceLocator locator) {
        this.locator = locator;
        scheduledTasks = Lists.newArrayList();
    }

    @Override
    public AutoScalingGroup getAutoScalingGroup() {
        return awsOperationsFacade.autoScalingGroup(groupName());
    }

    public void start() {
        // Guards against scheduling both tasks a second time when start is called again.
        if (scheduledTasks.isEmpty()) {
            scheduledTasks.add(taskRegistrar.scheduleFixedRateTask(new IntervalTask(this::scanSpotInstanceRequests, checkStatusInterval)));
            scheduledTasks.add(taskRegistrar.scheduleCronTask(new CronTask(this::updateMaxSize, updateMaxSizeCron)));
        }
    }

    public void stop() {
        scheduledTasks.forEach(ScheduledTask::cancel);
        // A fresh list lets start schedule again after stop. The delayed spot decrease from
        // resizeCapacityOfGroups is not kept in this list, so it is not cancelled here.
        scheduledTasks = Lists.newArrayList();
    }

    public String groupName() {
        return locator.spotGroup();
    }

    public void freeze() {
        log.info("Freezing {}", groupName());
        awsOperationsFacade.freeze(groupName());
    }

    public void unfreeze() {
        log.info("Un-freezing {}", groupName());
        awsOperationsFacade.unfreeze(groupName());
    }

    /**
     * Only writes the cw:spotty:max-size tag on the spot group, storing the number as its decimal
     * string.
     */
    public void setMaxSizeTag(int maxSize) {
        log.info("Spot group: {}, set max size tag request, new value: {}", groupName(), maxSize);
        awsOperationsFacade.createOrUpdateTag(groupName(), "cw:spotty:max-size", Integer.toString(maxSize));
    }

    void scanSpotInstanceRequests() {
        log.info("Scan spot instance requests in group: {}", groupName());
        AutoScalingGroup group = spotGroup();
        log.info("Spot group: {}, contains requestIds: {}", groupName(), spotRequestStatuses(group));
        log.info("Spot group: {}, contains requestIds terminated: {}", groupName(), terminatedSpotRequestStatuses(group));

        // The not-processed filter stops a terminated request from being counted again by later
        // scans once its processed tag is set.
        List<AwsInstance> terminatedRequests = group.instances().stream()
                .filter(Filters.isRequestTerminated())
                .filter(Filters.isNotProcessed())
                .collect(Collectors.toList());

        // Migration is suspended so the on-demand side does not move instances back to spot
        // markets right after spot capacity was lost.
        if (!terminatedRequests.isEmpty()) {
            suspendOnDemandsMigrationToSpots();
        }

        // Called even with an empty list, in which case it changes no capacity.
        resizeCapacityOfGroups(terminatedRequests);
    }

    void updateMaxSize() {
        maxSizeUpdater.update(onDemandGroup(), spotGroup());
    }

    private void suspendOnDemandsMigrationToSpots() {
        awsOperationsFacade.suspendOnDemandsMigrationToSpots(onDemandGroup());
    }

    /**
     * Tagging is the step that removes the request from future scans.
     */
    private void processTerminatedRequest(AwsInstance request) {
        logTerminatedSpotProcessing(request);
        markSpotRequestAsProcessed(request);
    }

    private String spotRequestStatuses(AutoScalingGroup group) {
        return spotRequestStatuses(group, Filters.isSpot());
    }

    private String terminatedSpotRequestStatuses(AutoScalingGroup group) {
        return spotRequestStatuses(group, Filters.isRequestTerminated());
    }

    /**
     * Builds a comma-separated summary such as requestId=r1|instanceId=i1|status=s for each
     * instance that passes the filter; the result is empty when none match.
     */
    private String spotRequestStatuses(AutoScalingGroup group, Predicate<AwsInstance> filter) {
        return group.instances().stream()
                .filter(filter)
                .map(spot -> spotDescription(spot) + "|status=" + spot.spotRequestDetails().getStatus())
                .collect(Collectors.joining(", "));
    }

    private String spotDescription(AwsInstance instance) {
        return "requestId=" + instance.spotRequestDetails().getSpotInstanceRequestId() + "|instanceId=" + instance.instanceId();
    }

    private void logTerminatedSpotProcessing(AwsInstance instance) {
        log.info("Processing terminated spot request: {}, status: {}, group: {}, avail zone: {}",
                spotDescription(instance), instance.spotRequestDetails().getStatus(), groupName(), instanceZone(instance));
    }

    private void resizeCapacityOfGroups(List<AwsInstance> terminatedRequests) {
        AutoScalingGroup onDemand = awsOperationsFacade.autoScalingGroup(locator.onDemandGroup());

        // Example: with three terminated requests, desiredDifference is 3, the on-demand sizes go
        // through increaseDesiredBy(3), and the delayed spot decrease below also uses 3.
        int desiredDifference = terminatedRequests.size();
        if (desiredDifference > 0) {
            GroupSizes onDemandSizes = onDemand.sizes().increaseDesiredBy(desiredDifference);

            if (awsOperationsFacade.increaseCapacityOfGroup(onDemand, onDemandSizes)) {
                // Requests are tagged processed only once the on-demand group took their capacity,
                // so a failed increase is tried again by the next scan.
                terminatedRequests.forEach(this::processTerminatedRequest);
                actionLogger.log(locator.name(), Actions.instanceReturnToOnDemands(terminatedRequests, onDemandSizes));
                // 120000 ms is logged as 120 seconds; the same delay is used for the scheduled
                // decrease and is recorded in the shrinkSpots action.
                log.info("Group {} capacity decrease by {} scheduled in {} sec from now", groupName(), desiredDifference, TimeUnit.MILLISECONDS.toSeconds(120000L));
                // spot capacity is reduced only after a delay following the on-demand increase
                taskRegistrar.getScheduler()
                        .schedule(() -> decreaseSpots(desiredDifference), Date.from(Instant.now().plusMillis(120000L)));
            }
        }
    }

    /**
     * Runs once on the registrar's scheduler; the action is logged only when the facade reports
     * that the decrease succeeded.
     */
    private void decreaseSpots(int desiredDifference) {
        if (awsOperationsFacade.decreaseCapacityOfGroup(locator, desiredDifference)) {
            actionLogger.log(locator.name(), Actions.shrinkSpots(desiredDifference, 120000L));
        }
    }

    private void markSpotRequestAsProcessed(AwsInstance instance) {
        log.info("Marking terminated spot request as processed: {}, status: {}, group: {}, avail zone: {}",
                spotDescription(instance), instance.spotRequestDetails().getStatus(), groupName(), instanceZone(instance));

        awsOperationsFacade.createOrUpdateInstanceTag(groupName(), instance.instanceId(), Tags.SPOT_REQUEST_PROCESSED);
    }

    /**
     * Instances without auto scaling details are reported with the zone "unknown", so the log line
     * can still be written.
     */
    private String instanceZone(AwsInstance instance) {
        AutoScalingInstanceDetails details = instance.autoScalingDetails();
        if (details != null) {
            return details.getAvailabilityZone();
        }
        return "unknown";
    }

    private AutoScalingGroup spotGroup() {
        return awsOperationsFacade.autoScalingGroup(groupName());
    }

    private AutoScalingGroup onDemandGroup() {
        return awsOperationsFacade.autoScalingGroup(locator.onDemandGroup());
    }
}
