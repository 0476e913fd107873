/*
 * Turns an existing on-demand auto scaling group into an on-demand/spot pair. It sets the
 * on-demand group's termination policy and finds or creates a spot launch configuration, copied
 * from the on-demand one with a bid price. It then copies the group into an empty spot group and
 * tags both groups for the service. Spot resources are named by adding "-spot" to the on-demand
 * names. Scaling policies and alarms are copied in a separate step that takes the spot group's
 * name.
 */
package pl.beltenex.spotty.core.bootstrap;

import com.amazonaws.services.autoscaling.model.LaunchConfiguration;
import com.amazonaws.services.autoscaling.model.Tag;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.springframework.stereotype.Service;

import pl.beltenex.spotty.core.commons.AutoScalingDiscovery;
import pl.beltenex.spotty.core.commons.AutoScalingOperations;
import pl.beltenex.spotty.core.commons.AwsAutoScalingGroup;
import pl.beltenex.spotty.core.commons.LaunchConfigurationDiscovery;
import pl.beltenex.spotty.core.commons.LaunchConfigurationOperations;
import pl.beltenex.spotty.core.model.AutoScalingGroup;
import pl.beltenex.spotty.core.utils.Tags;

@Service
class AwsBootstrap {

    /**
     * For example, group "web" gets spot group "web-spot", and its launch configuration "web-lc"
     * gets "web-lc-spot".
     */
    private static final String SPOT_RESOURCES_NAME_SUFFIX = "-spot";

    private final AutoScalingDiscovery autoScalingDiscovery;
    private final AutoScalingOperations autoScalingOperations;
    private final LaunchConfigurationDiscovery launchConfigurationDiscovery;
    private final LaunchConfigurationOperations launchConfigurationOperations;

    AwsBootstrap(AutoScalingDiscovery autoScalingDiscovery, AutoScalingOperations autoScalingOperations, LaunchConfigurationDiscovery launchConfigurationDiscovery, LaunchConfigurationOperations launchConfigurationOperations) {
        this.autoScalingDiscovery = autoScalingDiscovery;
        this.launchConfigurationDiscovery = launchConfigurationDiscovery;
        this.launchConfigurationOperations = launchConfigurationOperations;
        this.autoScalingOperations = autoScalingOperations;
    }

    /**
     * The launch configuration must exist before the group, because the group template refers to
     * it by name. Tagging comes last because it needs the spot group's name. If a later step
     * throws, the earlier ones stay applied.
     */
    AutoScalingGroup bootUp(String onDemandAutoScalingGroupName, String serviceName, BigDecimal spotPrice) {
        updateTerminationPolicy(onDemandAutoScalingGroupName);
        LaunchConfiguration spotLaunchConfiguration = createSpotLaunchConfigurationIfNotExists(onDemandAutoScalingGroupName, spotPrice);
        AutoScalingGroup spot = createSpotAutoScalingGroup(onDemandAutoScalingGroupName, spotLaunchConfiguration);
        addSpottyServiceTags(onDemandAutoScalingGroupName, spot.name(), serviceName);
        return spot;
    }

    void copyScalingPoliciesWithAlarms(String onDemandAutoScalingGroupName, String spotAutoScalingGroupName) {
        autoScalingOperations.copyScalingPolicies(onDemandAutoScalingGroupName, spotAutoScalingGroupName, SPOT_RESOURCES_NAME_SUFFIX);
    }

    void updateTerminationPolicy(String groupName) {
        // Replaces the group's termination policies with this single AWS policy.
        autoScalingOperations.setTerminationPolicies(groupName, Collections.singletonList("ClosestToNextInstanceHour"));
    }

    private AutoScalingGroup createSpotAutoScalingGroup(String onDemandAutoScalingGroupName, LaunchConfiguration spotLaunchConfiguration) {
        // Min, desired and max sizes are all zero, so the new spot group starts with no instances.
        // The remaining settings are left to copy, which receives the on-demand group's name.
        AwsAutoScalingGroup newAutoScalingGroupTemplate = new AwsAutoScalingGroup.Builder()
                .withAutoScalingGroupName(onDemandAutoScalingGroupName + SPOT_RESOURCES_NAME_SUFFIX)
                .withLaunchConfigurationName(spotLaunchConfiguration.getLaunchConfigurationName())
                .withTerminationPolicies(Collections.singletonList("ClosestToNextInstanceHour"))
                .withMinSize(0)
                .withDesiredCapacity(0)
                .withMaxSize(0)
                .build();
        return AutoScalingGroup.create(autoScalingOperations.copy(onDemandAutoScalingGroupName, newAutoScalingGroupTemplate));
    }

    private LaunchConfiguration createSpotLaunchConfigurationIfNotExists(String onDemandAutoScalingGroupName, BigDecimal spotPrice) {
        String onDemandLaunchConfigurationName = autoScalingDiscovery.getAutoScalingGroupByName(onDemandAutoScalingGroupName).getLaunchConfigurationName();
        String spotLaunchConfigurationName = onDemandLaunchConfigurationName + SPOT_RESOURCES_NAME_SUFFIX;

        // An existing spot launch configuration is reused as it is: its price stays, and the
        // spotPrice passed here is not applied.
        LaunchConfiguration launchConfiguration = launchConfigurationDiscovery.getLaunchConfiguration(spotLaunchConfigurationName);
        if (launchConfiguration != null) {
            return launchConfiguration;
        }

        // Only the name and spot price are set here; copy is given the on-demand launch
        // configuration's name as the source of the other settings.
        LaunchConfiguration newLaunchConfigurationTemplate = new LaunchConfiguration()
                .withLaunchConfigurationName(spotLaunchConfigurationName)
                .withSpotPrice(format(spotPrice));
        return launchConfigurationOperations.copy(onDemandLaunchConfigurationName, newLaunchConfigurationTemplate);
    }

    private String format(BigDecimal spotPrice) {
        // At most four decimals with no trailing zeros and a dot in any default locale: 1.50 gives
        // "1.5", and 0.123456 gives "0.1235".
        return new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(spotPrice);
    }

    private void addSpottyServiceTags(String onDemandGroupName, String spotGroupName, String serviceName) {
        // The three-argument overload takes the service name first and the group name second, the
        // reverse of this method's order.
        addSpottyServiceTags(serviceName, onDemandGroupName, Tags.ONDEMAND_GROUP_TYPE_TAG);
        addSpottyServiceTags(serviceName, spotGroupName, Tags.SPOT_GROUP_TYPE_TAG);
    }

    private void addSpottyServiceTags(String serviceName, String groupName, Tag groupTypeTag) {
        // Each group gets three tags: an enabled flag, the service name, and the group type taken
        // from the given Tag's value. The tag keys are fixed here and do not come from
        // groupTypeTag.
        autoScalingOperations.createOrUpdateTags(Arrays.asList(
                createTag(groupName, "cw:spotty:enabled", Boolean.TRUE.toString()),
                createTag(groupName, "cw:spotty-nm:service-name", serviceName),
                createTag(groupName, "cw:spotty:group-type", groupTypeTag.getValue())
        ));
    }

    private Tag createTag(String resourceId, String key, String value) {
        // Tags are not propagated at launch, so they stay on the group and are not copied to its
        // instances. Each tag targets the group by name with resource type "auto-scaling-group".
        return new Tag()
                .withPropagateAtLaunch(false)
                .withResourceId(resourceId)
                .withResourceType("auto-scaling-group")
                .withKey(key)
                .withValue(value);
    }
}
