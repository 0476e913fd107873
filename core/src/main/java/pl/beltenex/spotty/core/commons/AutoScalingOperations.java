/*
 * Changes existing auto scaling groups and clones them. Reads go through AutoScalingDiscovery,
 * while writes go straight to the Auto Scaling client and, for alarms, to CloudWatch. No state is
 * kept between calls beyond these three collaborators. Cloning takes two calls in order: copy
 * builds the new group from a template, with the source group's settings filling any gap, and
 * copyScalingPolicies then recreates each source policy on that group together with renamed copies
 * of its alarms. Tagging, resizing, freezing alarm-driven scaling and forced deletion are each a
 * single request against one group.
 */
package pl.beltenex.spotty.core.commons;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.Alarm;
import com.amazonaws.services.autoscaling.model.CreateAutoScalingGroupRequest;
import com.amazonaws.services.autoscaling.model.CreateOrUpdateTagsRequest;
import com.amazonaws.services.autoscaling.model.DeleteAutoScalingGroupRequest;
import com.amazonaws.services.autoscaling.model.DeleteTagsRequest;
import com.amazonaws.services.autoscaling.model.PutScalingPolicyRequest;
import com.amazonaws.services.autoscaling.model.PutScalingPolicyResult;
import com.amazonaws.services.autoscaling.model.ResumeProcessesRequest;
import com.amazonaws.services.autoscaling.model.ScalingPolicy;
import com.amazonaws.services.autoscaling.model.SuspendProcessesRequest;
import com.amazonaws.services.autoscaling.model.Tag;
import com.amazonaws.services.autoscaling.model.UpdateAutoScalingGroupRequest;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.model.DescribeAlarmsRequest;
import com.amazonaws.services.cloudwatch.model.DescribeAlarmsResult;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.MetricAlarm;
import com.amazonaws.services.cloudwatch.model.PutMetricAlarmRequest;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.toList;

public class AutoScalingOperations {

    private static final Logger log = LoggerFactory.getLogger(AutoScalingOperations.class);

    /**
     * Name of the Auto Scaling process that runs scaling policies when their alarms fire. freeze
     * and unfreeze suspend and resume only this process, so launches, terminations and health
     * checks keep going.
     */
    private static final String ALARM_NOTIFICATION = "AlarmNotification";

    /**
     * Used only for reads (group lookup and policy listing); every change goes through autoScaling
     * or cloudWatch.
     */
    private final AutoScalingDiscovery autoScalingDiscovery;
    private final AmazonAutoScaling autoScaling;
    private final AmazonCloudWatch cloudWatch;

    public AutoScalingOperations(AutoScalingDiscovery autoScalingDiscovery,
                          AmazonAutoScaling autoScaling,
                          AmazonCloudWatch cloudWatch) {

        this.autoScalingDiscovery = autoScalingDiscovery;
        this.autoScaling = autoScaling;
        this.cloudWatch = cloudWatch;
    }

    /**
     * Removes one tag; the Tag must carry its group as resource id and its key for the service to
     * find it.
     */
    public void deleteTag(Tag tag) {
        DeleteTagsRequest request = new DeleteTagsRequest().withTags(singletonList(tag));
        autoScaling.deleteTags(request);
    }

    /**
     * All three sizes go in a single update and the service checks them together: min must not
     * exceed desired, and desired must not exceed max. For example, 1, 3, 2 is refused.
     */
    public void setSizes(String sourceAutoScalingGroupName, int minCapacity, int desiredCapacity, int maxCapacity) {
        UpdateAutoScalingGroupRequest request = new UpdateAutoScalingGroupRequest()
                .withAutoScalingGroupName(sourceAutoScalingGroupName)
                .withMinSize(minCapacity)
                .withDesiredCapacity(desiredCapacity)
                .withMaxSize(maxCapacity);

        updateAutoScalingGroup(request);
    }

    /**
     * Stops the group from reacting to alarm-triggered scaling policies; sizes set through
     * setSizes still take effect.
     */
    public void freeze(String autoScalingGroupName) {
        autoScaling.suspendProcesses(
                new SuspendProcessesRequest()
                        .withAutoScalingGroupName(autoScalingGroupName)
                        .withScalingProcesses(ALARM_NOTIFICATION));
    }

    /**
     * Resumes only the process that freeze suspended; any other suspended process stays suspended.
     */
    public void unfreeze(String autoScalingGroupName) {
        autoScaling.resumeProcesses(
                new ResumeProcessesRequest()
                        .withAutoScalingGroupName(autoScalingGroupName)
                        .withScalingProcesses(ALARM_NOTIFICATION));
    }

    public void createOrUpdateTag(Tag tag) {
        createOrUpdateTags(singletonList(tag));
    }

    /**
     * Creates each tag that is missing and overwrites the value of one whose key already exists on
     * its resource.
     */
    public void createOrUpdateTags(List<Tag> tags) {
        CreateOrUpdateTagsRequest createOrUpdateTagsRequest = new CreateOrUpdateTagsRequest().withTags(tags);
        autoScaling.createOrUpdateTags(createOrUpdateTagsRequest);
    }

    /**
     * Each policy is copied under its own name onto the target, and then its alarms are cloned
     * with newAlarmSuffix appended. The target group must already exist, for example after copy. A
     * failure partway leaves the policies copied so far in place.
     */
    public void copyScalingPolicies(String sourceAutoScalingGroupName, String targetAutoScalingGroupName, String newAlarmSuffix) {
        autoScalingDiscovery
                .getScalingPolicies(sourceAutoScalingGroupName)
                .forEach(policy -> copyScalingPolicyWithAlarms(policy, targetAutoScalingGroupName, newAlarmSuffix));
    }

    /**
     * Only the termination policies are put in the request, so the update leaves sizes and other
     * settings as they are.
     */
    public void setTerminationPolicies(String autoScalingGroupName, Collection<String> terminationPolicies) {
        UpdateAutoScalingGroupRequest request = new UpdateAutoScalingGroupRequest()
                .withAutoScalingGroupName(autoScalingGroupName)
                .withTerminationPolicies(terminationPolicies);

        updateAutoScalingGroup(request);
    }

    /**
     * The source is read before the create so its settings can fill every attribute the template
     * leaves null or empty. The group is then read back by the template's name, so the result is
     * what discovery reports for the new group, not the template itself.
     */
    public AwsAutoScalingGroup copy(String sourceAutoScalingGroupName, AwsAutoScalingGroup newAutoScalingGroupTemplate) {
        AwsAutoScalingGroup sourceAutoScalingGroup = autoScalingDiscovery.getAutoScalingGroupByName(sourceAutoScalingGroupName);

        autoScaling.createAutoScalingGroup(newCreateAutoScalingGroupRequest(newAutoScalingGroupTemplate, sourceAutoScalingGroup));
        return autoScalingDiscovery.getAutoScalingGroupByName(newAutoScalingGroupTemplate.getAutoScalingGroupName());
    }

    /**
     * Force delete removes the group together with its instances instead of failing while
     * instances remain. The log line runs only if the call returned without throwing.
     */
    public void deleteForcefully(String autoScalingGroupName) {
        DeleteAutoScalingGroupRequest request = new DeleteAutoScalingGroupRequest()
                .withAutoScalingGroupName(autoScalingGroupName)
                .withForceDelete(true);

        autoScaling.deleteAutoScalingGroup(request);
        log.info("Auto scaling group <{}> deleted!", request.getAutoScalingGroupName());
    }

    private void updateAutoScalingGroup(UpdateAutoScalingGroupRequest request) {
        autoScaling.updateAutoScalingGroup(request);
    }

    private void copyScalingPolicyWithAlarms(ScalingPolicy sourceScalingPolicy, String targetAutoScalingGroupName,
                                             String newAlarmSuffix) {

        // The policy is written first because its ARN becomes the action of every copied alarm; it
        // is created even when the source policy has no alarms.
        PutScalingPolicyResult putScalingPolicyResult = autoScaling.putScalingPolicy(newPutScalingPolicyRequest(targetAutoScalingGroupName, sourceScalingPolicy));
        String newPolicyArn = putScalingPolicyResult.getPolicyARN();

        // With no alarm names, describeAlarms would return every alarm of the account.
        if (sourceScalingPolicy.getAlarms().isEmpty()) {
            return;
        }

        // Alarms are fetched by name because the policy only carries references to them. Names
        // that match no alarm are absent from the result and produce no copy.
        DescribeAlarmsResult describeAlarmsResult = cloudWatch.describeAlarms(newDescribeAlarmsRequest(sourceScalingPolicy.getAlarms()));
        describeAlarmsResult.getMetricAlarms()
                .stream()
                .map(metricAlarm -> newPutMetricAlarmRequest(metricAlarm, targetAutoScalingGroupName, newPolicyArn, newAlarmSuffix))
                .forEach(cloudWatch::putMetricAlarm);
    }

    /**
     * Copies the policy settings field by field; only the group name differs from the source.
     * Alarms are left out because they are recreated separately.
     */
    private PutScalingPolicyRequest newPutScalingPolicyRequest(String newAutoScalingGroupName, ScalingPolicy policy) {
        return new PutScalingPolicyRequest()
                .withAutoScalingGroupName(newAutoScalingGroupName)
                .withPolicyName(policy.getPolicyName())
                .withPolicyType(policy.getPolicyType())
                .withCooldown(policy.getCooldown())
                .withEstimatedInstanceWarmup(policy.getEstimatedInstanceWarmup())
                .withMetricAggregationType(policy.getMetricAggregationType())
                .withAdjustmentType(policy.getAdjustmentType())
                .withMinAdjustmentMagnitude(policy.getMinAdjustmentMagnitude())
                .withMinAdjustmentStep(policy.getMinAdjustmentStep())
                .withScalingAdjustment(policy.getScalingAdjustment())
                .withStepAdjustments(policy.getStepAdjustments());
    }

    /**
     * Turns the policy's alarm references into a name filter; for example, alarms cpu-high and
     * cpu-low become the names [cpu-high, cpu-low].
     */
    private DescribeAlarmsRequest newDescribeAlarmsRequest(List<Alarm> alarms) {
        return new DescribeAlarmsRequest()
                .withAlarmNames(alarms.stream().map(Alarm::getAlarmName).collect(toList()));
    }

    /**
     * Clones an alarm for the target group. The name gets the suffix (cpu-high with -copy becomes
     * cpu-high-copy), the only alarm action is the new policy's ARN, and the group dimension is
     * retargeted. The suffix keeps the clone apart from the source, since putMetricAlarm with an
     * existing name would update that alarm.
     */
    private PutMetricAlarmRequest newPutMetricAlarmRequest(MetricAlarm sourceMetricAlarm,
                                                           String targetAutoScalingGroupName,
                                                           String newPolicyArn,
                                                           String newAlarmSuffix) {

        return new PutMetricAlarmRequest()
                .withAlarmName(sourceMetricAlarm.getAlarmName() + newAlarmSuffix)
                .withAlarmDescription(sourceMetricAlarm.getAlarmDescription())
                .withActionsEnabled(sourceMetricAlarm.getActionsEnabled())
                .withAlarmActions(newPolicyArn)
                .withMetricName(sourceMetricAlarm.getMetricName())
                .withNamespace(sourceMetricAlarm.getNamespace())
                .withStatistic(sourceMetricAlarm.getStatistic())
                .withExtendedStatistic(sourceMetricAlarm.getExtendedStatistic())
                .withDimensions(mapSourceDimensions(sourceMetricAlarm.getDimensions(), targetAutoScalingGroupName))
                .withPeriod(sourceMetricAlarm.getPeriod())
                .withUnit(sourceMetricAlarm.getUnit())
                .withEvaluationPeriods(sourceMetricAlarm.getEvaluationPeriods())
                .withThreshold(sourceMetricAlarm.getThreshold())
                .withComparisonOperator(sourceMetricAlarm.getComparisonOperator());
    }

    /**
     * Null dimensions become an empty list. A dimension named AutoScalingGroupName is replaced by
     * a new one holding the target's name, so the cloned alarm watches the new group; every other
     * dimension object passes through as is.
     */
    private List<Dimension> mapSourceDimensions(List<Dimension> sourceDimensions, String targetAutoScalingGroupName) {
        return Optional.ofNullable(sourceDimensions)
                .orElse(emptyList())
                .stream()
                .map(dimension -> {
                    if (dimension.getName().equals("AutoScalingGroupName")) {
                        return new Dimension()
                                .withName("AutoScalingGroupName")
                                .withValue(targetAutoScalingGroupName);
                    }
                    return dimension;
                })
                .collect(toList());
    }

    /**
     * Each attribute takes the template's value and falls back to the source's. For example,
     * template min null and source min 2 gives 2, while template min 5 gives 5. Lists also fall
     * back when the template's list is empty. Tags always come from the source, with the resource
     * id set to the new group's name.
     */
    private CreateAutoScalingGroupRequest newCreateAutoScalingGroupRequest(AwsAutoScalingGroup newAutoScalingGroup,
                                                                           AwsAutoScalingGroup sourceAutoScalingGroup) {

        return new CreateAutoScalingGroupRequest()
                .withAutoScalingGroupName(newAutoScalingGroup.getAutoScalingGroupName())
                .withMinSize(overrideIfNotNull(newAutoScalingGroup, sourceAutoScalingGroup, AwsAutoScalingGroup::getMinSize))
                .withMaxSize(overrideIfNotNull(newAutoScalingGroup, sourceAutoScalingGroup, AwsAutoScalingGroup::getMaxSize))
                .withDesiredCapacity(overrideIfNotNull(newAutoScalingGroup, sourceAutoScalingGroup, AwsAutoScalingGroup::getDesiredCapacity))
                .withLaunchConfigurationName(overrideIfNotNull(newAutoScalingGroup, sourceAutoScalingGroup, AwsAutoScalingGroup::getLaunchConfigurationName))
                .withDefaultCooldown(overrideIfNotNull(newAutoScalingGroup, sourceAutoScalingGroup, AwsAutoScalingGroup::getDefaultCooldown))
                .withAvailabilityZones(overrideIfNotEmpty(newAutoScalingGroup, sourceAutoScalingGroup, AwsAutoScalingGroup::getAvailabilityZones))
                .withLoadBalancerNames(overrideIfNotEmpty(newAutoScalingGroup, sourceAutoScalingGroup, AwsAutoScalingGroup::getLoadBalancerNames))
                .withHealthCheckType(overrideIfNotNull(newAutoScalingGroup, sourceAutoScalingGroup, AwsAutoScalingGroup::getHealthCheckType))
                .withHealthCheckGracePeriod(overrideIfNotNull(newAutoScalingGroup, sourceAutoScalingGroup, AwsAutoScalingGroup::getHealthCheckGracePeriod))
                .withPlacementGroup(overrideIfNotNull(newAutoScalingGroup, sourceAutoScalingGroup, AwsAutoScalingGroup::getPlacementGroup))
                .withVPCZoneIdentifier(overrideIfNotNull(newAutoScalingGroup, sourceAutoScalingGroup, AwsAutoScalingGroup::getVPCZoneIdentifier))
                .withNewInstancesProtectedFromScaleIn(overrideIfNotNull(newAutoScalingGroup, sourceAutoScalingGroup, AwsAutoScalingGroup::isNewInstancesProtectedFromScaleIn))
                .withTags(
                        sourceAutoScalingGroup.getTags().stream()
                                .map(tag -> tag.withResourceId(newAutoScalingGroup.getAutoScalingGroupName()))
                                .collect(toList()))
                .withTerminationPolicies(overrideIfNotEmpty(newAutoScalingGroup, sourceAutoScalingGroup, AwsAutoScalingGroup::getTerminationPolicies));
    }

    /**
     * Returns the template's value unless it is null; the source's value may itself be null, which
     * leaves the request field unset.
     */
    private static <S, T> T overrideIfNotNull(S template, S source, Function<S, T> attribute) {
        T override = attribute.apply(template);
        return override != null ? override : attribute.apply(source);
    }

    /**
     * Also treats an empty template list as unset, so an empty list cannot clear the source's
     * list; for example, template zones [] and source zones [a, b] gives [a, b].
     */
    private static <S, T> List<T> overrideIfNotEmpty(S template, S source, Function<S, List<T>> attribute) {
        List<T> override = attribute.apply(template);
        return (override != null && !override.isEmpty()) ? override : attribute.apply(source);
    }
}
