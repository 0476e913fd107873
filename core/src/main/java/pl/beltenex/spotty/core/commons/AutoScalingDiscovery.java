/*
 * Reads Auto Scaling groups, launch configurations, tags and scaling policies through the AWS Auto
 * Scaling client and turns them into the program's own group types. Describe calls for groups and
 * launch configurations are paged by following next tokens until none is returned, and name lists
 * are first split into chunks of at most 100, with all results concatenated. The on-demand listing
 * joins each launch-configuration-based group whose name does not end in "-spot" with its launch
 * configuration and the price the price extractor gives for its instance type. Full group mapping
 * resolves member instances through the EC2 discovery component.
 */
package pl.beltenex.spotty.core.commons;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.AutoScalingGroup;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsRequest;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsResult;
import com.amazonaws.services.autoscaling.model.DescribeLaunchConfigurationsRequest;
import com.amazonaws.services.autoscaling.model.DescribeLaunchConfigurationsResult;
import com.amazonaws.services.autoscaling.model.DescribePoliciesRequest;
import com.amazonaws.services.autoscaling.model.DescribeTagsRequest;
import com.amazonaws.services.autoscaling.model.DescribeTagsResult;
import com.amazonaws.services.autoscaling.model.Filter;
import com.amazonaws.services.autoscaling.model.Instance;
import com.amazonaws.services.autoscaling.model.LaunchConfiguration;
import com.amazonaws.services.autoscaling.model.ScalingPolicy;
import com.amazonaws.services.autoscaling.model.SuspendedProcess;
import com.amazonaws.services.autoscaling.model.Tag;
import com.amazonaws.services.autoscaling.model.TagDescription;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoScalingDiscovery {
    private static final Logger log = LoggerFactory.getLogger(AutoScalingDiscovery.class);
    /**
     * Serves two purposes: the largest chunk of names sent in one describe call, and the page size
     * requested from describeAutoScalingGroups.
     */
    private static final int MAX_NUMBER_OF_GROUP_NAMES_IN_DESCRIBE_REQUEST = 100;

    private final AmazonAutoScaling amazonAutoScaling;
    private final Ec2Discovery ec2Discovery;
    private final Ec2PriceExtractor ec2PriceExtractor;
    /**
     * Used only to pick which price list the price extractor loads.
     */
    private final String region;

    public AutoScalingDiscovery(AmazonAutoScaling amazonAutoScaling, Ec2Discovery ec2Discovery,
                                Ec2PriceExtractor ec2PriceExtractor,
                                String region) {
        this.amazonAutoScaling = amazonAutoScaling;
        this.ec2Discovery = ec2Discovery;
        this.ec2PriceExtractor = ec2PriceExtractor;
        this.region = region;
    }

    /**
     * Lists every group across all pages with no name filter, then drops groups without a launch
     * configuration name or whose name ends in "-spot". Their launch configurations are fetched in
     * batched calls and indexed by name. A group whose configuration is absent from that index
     * makes the whole call throw IllegalStateException.
     */
    public List<AwsSimpleAutoScalingGroup> getOnDemandAutoScalingGroups() {
        Ec2PriceExtractor.InstancesPricing pricing = getInstanceTypePricing();

        List<AutoScalingGroup> autoScalingGroups = getAutoScalingGroupsChunkRaw().stream()
                .filter(asg -> asg.getLaunchConfigurationName() != null)
                .filter(asg -> !asg.getAutoScalingGroupName().endsWith("-spot"))
                .collect(Collectors.toList());

        // Keyed by name so each group can find its configuration; toMap throws
        // IllegalStateException if the service returns the same name twice.
        Map<String, LaunchConfiguration> launchConfigurations = launchConfigurations(autoScalingGroups)
                .stream()
                .collect(Collectors.toMap(LaunchConfiguration::getLaunchConfigurationName, Function.identity()));

        return autoScalingGroups.stream()
                .map(asg -> toAwsSimpleAutoScalingGroup(pricing, asg, launchConfigurations.get(asg.getLaunchConfigurationName())))
                .collect(Collectors.toList());
    }

    /**
     * A failed price download is logged and replaced by empty pricing, so the group listing still
     * completes without prices.
     */
    private Ec2PriceExtractor.InstancesPricing getInstanceTypePricing() {
        try {
            return ec2PriceExtractor.getInstanceTypePricing(region);
        } catch (IOException e) {
            log.warn("Can't obtain ec2 on-demand prices", e);
            return Ec2PriceExtractor.InstancesPricing.empty();
        }
    }


    /**
     * Throws instead of building a group with no instance type; the instance type is read from the
     * launch configuration, not the group.
     */
    private AwsSimpleAutoScalingGroup toAwsSimpleAutoScalingGroup(Ec2PriceExtractor.InstancesPricing pricing, AutoScalingGroup autoScalingGroup, LaunchConfiguration launchConfiguration) {
        if (launchConfiguration == null) {
            throw new IllegalStateException("Missing LaunchConfiguration for LaunchConfiguration.Name: " + autoScalingGroup.getLaunchConfigurationName() + ", AutoScalingGroup.Name: " + autoScalingGroup.getAutoScalingGroupName());
        }
        return AwsSimpleAutoScalingGroup.create(autoScalingGroup.getAutoScalingGroupName(), AwsSimpleAutoScalingGroup.Instance.create(launchConfiguration.getInstanceType(), pricing.getPrice(launchConfiguration.getInstanceType())));
    }

    /**
     * Nulls and duplicates are removed so a configuration shared by several groups is requested
     * once. For example, 150 distinct names become chunks of 100 and 50, each fetched with its own
     * paged loop.
     */
    private List<LaunchConfiguration> launchConfigurations(List<AutoScalingGroup> autoScalingGroups) {
        List<String> launchConfigurationsNames = autoScalingGroups.stream()
                .map(AutoScalingGroup::getLaunchConfigurationName)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());

        return findInChunks(Lists.partition(launchConfigurationsNames, MAX_NUMBER_OF_GROUP_NAMES_IN_DESCRIBE_REQUEST),
                partitioned -> getLaunchConfigurationChunkRaw(request -> request.setLaunchConfigurationNames(partitioned))
        );
    }


    /**
     * The early return gives an immutable empty list; the other path returns a list built by the
     * stream collector.
     */
    public List<AwsAutoScalingGroup> getAutoScalingGroupsByNames(List<String> groupNames) {
        if (groupNames.isEmpty()) {
            return Collections.emptyList();
        }
        return getAutoScalingGroupsRaw(groupNames).stream()
                .map(this::mapAutoScalingGroup)
                .collect(Collectors.toList());
    }

    /**
     * Returns null rather than throwing when the name does not match exactly one group.
     */
    public AwsAutoScalingGroup getAutoScalingGroupByName(String autoScalingGroupName) {
        AutoScalingGroup autoScalingGroup = getAutoScalingGroupRaw(autoScalingGroupName);
        if (autoScalingGroup == null) {
            return null;
        }
        return mapAutoScalingGroup(autoScalingGroup);
    }

    /**
     * Sends a single request filtered on both key and value and reads only that one page of up to
     * 100 tags, since no next token is followed. Each description is copied field by field into a
     * Tag, the same conversion toTag performs.
     */
    public List<Tag> findTags(String key, String value) {
        DescribeTagsResult result = amazonAutoScaling.describeTags(new DescribeTagsRequest()
                .withFilters(
                        new Filter().withName("key").withValues(key),
                        new Filter().withName("value").withValues(value)
                )
                .withMaxRecords(100));


        return result.getTags().stream()
                .map(tagDescription -> {
                    log.info("processing tag: {}", tagDescription);
                    return new Tag()
                            .withResourceType(tagDescription.getResourceType())
                            .withResourceId(tagDescription.getResourceId())
                            .withKey(tagDescription.getKey())
                            .withValue(tagDescription.getValue())
                            .withPropagateAtLaunch(tagDescription.getPropagateAtLaunch());
                }).collect(Collectors.toList());
    }

    /**
     * Reads one page of up to 100 policies; no next token is followed.
     */
    public List<ScalingPolicy> getScalingPolicies(String autoScalingGroupName) {
        return amazonAutoScaling.describePolicies(new DescribePoliciesRequest()
                .withAutoScalingGroupName(autoScalingGroupName)
                .withMaxRecords(100)).getScalingPolicies();
    }

    private AutoScalingGroup getAutoScalingGroupRaw(String autoScalingGroupName) {
        List<AutoScalingGroup> autoScalingGroups = getAutoScalingGroupsRaw(Collections.singletonList(autoScalingGroupName));
        // Covers both no match and more than one match; either case is logged and yields null.
        if (autoScalingGroups.size() != 1) {
            log.warn("Could not find ASG named: {}", autoScalingGroupName);
            return null;
        }
        return autoScalingGroups.get(0);
    }

    /**
     * If you try to get status of many autoScalingGroups, collect them in chunks.
     *
     * @return all autoScalingGroups. It will be probably not in the same order.
     */
    private List<AutoScalingGroup> getAutoScalingGroupsRaw(List<String> groupNames) {
        // For example, 250 names become chunks of 100, 100 and 50, and each chunk runs its own
        // paged describe loop.
        return findInChunks(Lists.partition(groupNames, MAX_NUMBER_OF_GROUP_NAMES_IN_DESCRIBE_REQUEST), this::getAutoScalingGroupsChunkRaw);
    }

    /**
     * Runs the action on each chunk one after another and flattens the lists in chunk order;
     * duplicates across chunks are kept.
     */
    private <T> List<T> findInChunks(List<List<String>> partitioned, Function<List<String>, List<T>> findAction) {
        return partitioned.stream()
                .map(findAction)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    private List<AutoScalingGroup> getAutoScalingGroupsChunkRaw(Collection<String> groupNames) {
        // The names are set on every page request, because each page builds a fresh request.
        return getAutoScalingGroupsChunkRaw(request -> request.setAutoScalingGroupNames(groupNames));
    }

    private List<LaunchConfiguration> getLaunchConfigurationChunkRaw(Consumer<DescribeLaunchConfigurationsRequest> filter) {
        List<LaunchConfiguration> results = new ArrayList<>();

        // A null token asks for the first page.
        String nextToken = null;

        do {
            DescribeLaunchConfigurationsRequest request = new DescribeLaunchConfigurationsRequest().withNextToken(nextToken);
            // Applied after the token is set, so every page carries the same filter alongside its
            // own token.
            filter.accept(request);

            log.info("Calling describeLaunchConfigurations ...");
            DescribeLaunchConfigurationsResult result = amazonAutoScaling.describeLaunchConfigurations(request);

            // A null token from the service ends the loop after this page's items are added.
            nextToken = result.getNextToken();
            results.addAll(result.getLaunchConfigurations());
        } while (nextToken != null);

        return results;
    }

    /**
     * The no-op consumer leaves the request unfiltered, so every group the client can list is
     * returned.
     */
    private List<AutoScalingGroup> getAutoScalingGroupsChunkRaw() {
        return getAutoScalingGroupsChunkRaw(filter -> {
        });
    }

    /**
     * Same paging scheme as the launch configuration loop; results from all pages are accumulated
     * in service order.
     */
    private List<AutoScalingGroup> getAutoScalingGroupsChunkRaw(Consumer<DescribeAutoScalingGroupsRequest> filter) {
        List<AutoScalingGroup> results = new ArrayList<>();

        String nextToken = null;

        do {
            // A fresh request per page keeps the page size and token in place before the caller's
            // filter is applied.
            DescribeAutoScalingGroupsRequest request = prepareDescribeAutoScalingGroupRequestWithToken(nextToken);
            filter.accept(request);

            log.info("Calling describeAutoScalingGroups ...");
            DescribeAutoScalingGroupsResult result = amazonAutoScaling.describeAutoScalingGroups(request);

            nextToken = result.getNextToken();
            results.addAll(result.getAutoScalingGroups());
        } while (nextToken != null);

        return results;
    }

    /**
     * Asks for up to 100 groups per page, matching the chunk size used for name filters.
     */
    private DescribeAutoScalingGroupsRequest prepareDescribeAutoScalingGroupRequestWithToken(String nextToken) {
        return new DescribeAutoScalingGroupsRequest()
                .withMaxRecords(MAX_NUMBER_OF_GROUP_NAMES_IN_DESCRIBE_REQUEST)
                .withNextToken(nextToken);
    }


    /**
     * Copies group settings across directly, except instances, tags and suspended processes, which
     * are converted. Instance resolution calls the EC2 discovery component once per group, so
     * mapping many groups makes one EC2 lookup each.
     */
    private AwsAutoScalingGroup mapAutoScalingGroup(AutoScalingGroup autoScalingGroup) {
        return new AwsAutoScalingGroup.Builder()
                .withAutoScalingGroupName(autoScalingGroup.getAutoScalingGroupName())
                .withAwsInstances(toAwsInstances(autoScalingGroup.getInstances()))
                .withLoadBalancerNames(autoScalingGroup.getLoadBalancerNames())
                .withTargetGroupArns(autoScalingGroup.getTargetGroupARNs())
                .withDesiredCapacity(autoScalingGroup.getDesiredCapacity())
                .withMinSize(autoScalingGroup.getMinSize())
                .withMaxSize(autoScalingGroup.getMaxSize())
                .withCreated(autoScalingGroup.getCreatedTime())
                .withLaunchConfigurationName(autoScalingGroup.getLaunchConfigurationName())
                .withDefaultCooldown(autoScalingGroup.getDefaultCooldown())
                .withAvailabilityZones(autoScalingGroup.getAvailabilityZones())
                .withHealthCheckType(autoScalingGroup.getHealthCheckType())
                .withHealthCheckGracePeriod(autoScalingGroup.getHealthCheckGracePeriod())
                .withPlacementGroup(autoScalingGroup.getPlacementGroup())
                .withVpcZoneIdentifier(autoScalingGroup.getVPCZoneIdentifier())
                .withNewInstancesProtectedFromScaleIn(autoScalingGroup.getNewInstancesProtectedFromScaleIn())
                .withTags(toTags(autoScalingGroup.getTags()))
                .withTerminationPolicies(autoScalingGroup.getTerminationPolicies())
                .withSuspendedProcesses(mapSuspendedProcesses(autoScalingGroup))
                .build();
    }

    /**
     * Keeps the group's tag order and converts each description with toTag.
     */
    private List<Tag> toTags(List<TagDescription> tagDescriptions) {
        return tagDescriptions.stream().map(this::toTag).collect(Collectors.toList());
    }

    private Tag toTag(TagDescription description) {
        return new Tag()
                .withResourceType(description.getResourceType())
                .withResourceId(description.getResourceId())
                .withKey(description.getKey())
                .withValue(description.getValue())
                .withPropagateAtLaunch(description.getPropagateAtLaunch());
    }

    private List<AwsInstance> toAwsInstances(List<Instance> instances) {
        // Passes all the group's instance IDs in one call; the returned AwsInstance list is
        // whatever the EC2 discovery component resolves for them.
        return ec2Discovery.getInstances(toInstanceIds(instances));
    }

    private List<String> toInstanceIds(List<Instance> instances) {
        return instances.stream()
                .map(Instance::getInstanceId)
                .collect(Collectors.toList());
    }

    /**
     * Keeps only process names, dropping the suspension reason carried by each SuspendedProcess.
     */
    private List<String> mapSuspendedProcesses(AutoScalingGroup autoScalingGroup) {
        return autoScalingGroup.getSuspendedProcesses().stream()
                .map(SuspendedProcess::getProcessName)
                .collect(Collectors.toList());
    }

}
