/*
 * Builds an AwsInstance view for a list of EC2 instance IDs by joining three AWS lookups: Auto
 * Scaling instance details, EC2 instance descriptions, and spot request details for spot-lifecycle
 * instances. describeInstances runs them in that order and merges the results by instance ID. The
 * EC2 result decides which instances come back. The other two lookups only add optional detail,
 * which is null where nothing matched.
 */
package pl.beltenex.spotty.core.commons;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.AutoScalingInstanceDetails;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingInstancesRequest;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingInstancesResult;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeSpotInstanceRequestsRequest;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.SpotInstanceRequest;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

public class Ec2Discovery {

    private static final Logger log = LoggerFactory.getLogger(Ec2Discovery.class);

    /**
     * Serves both as the chunk size for Auto Scaling ID lists and as the MaxRecords page size of
     * each Auto Scaling describe call.
     */
    private static final int MAX_NUMBER_OF_INSTANCE_IDS_IN_DESCRIBE_REQUEST = 50;
    /**
     * Chunk size for spot request IDs per describe call; 2500 IDs, for example, go out as three
     * calls of 1000, 1000 and 500.
     */
    private static final int MAX_NUMBER_OF_SPOT_INSTANCES_IN_DESCRIBE_REQUEST = 1000;


    private final AmazonEC2 amazonEC2;
    private final AmazonAutoScaling amazonAutoScaling;

    public Ec2Discovery(AmazonEC2 amazonEC2, AmazonAutoScaling amazonAutoScaling) {
        this.amazonEC2 = amazonEC2;
        this.amazonAutoScaling = amazonAutoScaling;
    }

    public List<AwsInstance> getInstances(List<String> instanceIds) {
        // An empty list returns at once with no AWS call.
        if (instanceIds.isEmpty()) {
            return Collections.emptyList();
        }
        return describeInstances(instanceIds);
    }


    private List<AwsInstance> describeInstances(List<String> instanceIds) {
        // Keyed by instance ID; IDs that Auto Scaling does not know have no entry, so the lookup
        // in the final mapping yields null for them.
        Map<String, AutoScalingInstanceDetails> autoScalingDetailsById = findAutoScalingInstanceDetails(instanceIds)
            .stream()
            .collect(toMap(AutoScalingInstanceDetails::getInstanceId, Function.identity()));

        if (instanceIds != null && (autoScalingDetailsById.size() != instanceIds.size())) {
            log.debug("Did not match all instances to auto-scaling details. Expected: {}, actual: {}", instanceIds, autoScalingDetailsById.keySet());
        }

        // A single EC2 describe call carries all IDs, unchunked, and its instances, flattened
        // across reservations, are the ones the result is built from.
        List<Instance> instances = instances(instanceIds);

        if (instanceIds != null && (instances.size() != instanceIds.size())) {
            log.debug("Did not found all requested instances. Expected: {}, actual: {}", instanceIds,
                instances.stream().map(Instance::getInstanceId).collect(toList()));
        }


        // Only instances with lifecycle "spot" contribute a request ID; with none, partition
        // yields no chunks and no spot request call is made.
        List<String> spotRequestIds = instances.stream()
            .filter(instance -> "spot".equals(instance.getInstanceLifecycle()))
            .map(Instance::getSpotInstanceRequestId)
            .collect(toList());

        // Keyed by the request's instance ID rather than by the request ID, so it joins with the
        // EC2 instances the same way as the Auto Scaling map.
        Map<String, SpotInstanceRequest> spotRequestsDetailsById = findSpotInstanceRequestDetails(spotRequestIds)
            .stream()
            .collect(toMap(SpotInstanceRequest::getInstanceId, Function.identity()));

        // Output order and size follow the EC2 result; absent Auto Scaling or spot details pass
        // through as null.
        return instances
            .stream()
            .map(i ->
                toAwsInstance(i, autoScalingDetailsById.get(i.getInstanceId()), spotRequestsDetailsById.get(i.getInstanceId())))
            .collect(toList());
    }


    /**
     * A null list means no ID filter: one paged call over all Auto Scaling instances. Otherwise
     * 120 IDs, for example, become chunks of 50, 50 and 20, each queried separately and
     * concatenated.
     */
    private List<AutoScalingInstanceDetails> findAutoScalingInstanceDetails(List<String> instanceIds) {
        if (instanceIds == null) {
            return findAutoScalingInstanceDetailsForChunk(null);
        }

        return findInChunks(
            Lists.partition(instanceIds, MAX_NUMBER_OF_INSTANCE_IDS_IN_DESCRIBE_REQUEST),
            this::findAutoScalingInstanceDetailsForChunk
        );
    }

    /**
     * Pages through one chunk: the first call sends a null token, each call asks for up to 50
     * records, and the loop repeats with the returned token until AWS returns none.
     */
    private List<AutoScalingInstanceDetails> findAutoScalingInstanceDetailsForChunk(List<String> instanceIds) {
        List<AutoScalingInstanceDetails> instances = Lists.newArrayList();
        String nextToken = null;

        do {
            DescribeAutoScalingInstancesRequest request = new DescribeAutoScalingInstancesRequest()
                .withMaxRecords(MAX_NUMBER_OF_INSTANCE_IDS_IN_DESCRIBE_REQUEST)
                .withNextToken(nextToken)
                .withInstanceIds(instanceIds);

            DescribeAutoScalingInstancesResult result = amazonAutoScaling.describeAutoScalingInstances(request);

            nextToken = result.getNextToken();
            instances.addAll(result.getAutoScalingInstances());
        } while (nextToken != null);

        return instances;
    }

    private List<Instance> instances(List<String> instanceIds) {
        DescribeInstancesResult instances = amazonEC2.describeInstances(new DescribeInstancesRequest().withInstanceIds(instanceIds));
        return instances
            .getReservations()
            .stream()
            .flatMap(r -> r.getInstances().stream())
            .collect(toList());
    }

    private List<SpotInstanceRequest> findSpotInstanceRequestDetails(List<String> spotRequestIds) {
        if (spotRequestIds == null) {
            return Collections.emptyList();
        }

        return findInChunks(
            Lists.partition(spotRequestIds, MAX_NUMBER_OF_SPOT_INSTANCES_IN_DESCRIBE_REQUEST),
            this::findSpotInstanceRequestsForChunk
        );
    }

    /**
     * Runs findAction once per chunk, in sequence, and concatenates the results in chunk order; no
     * chunks gives an empty list.
     */
    private <T> List<T> findInChunks(List<List<String>> chunks, Function<List<String>, List<T>> findAction) {
        return chunks.stream()
            .map(findAction)
            .flatMap(List::stream)
            .collect(toList());
    }


    private List<SpotInstanceRequest> findSpotInstanceRequestsForChunk(List<String> requestIds) {
        return amazonEC2.describeSpotInstanceRequests(
            new DescribeSpotInstanceRequestsRequest()
                .withSpotInstanceRequestIds(requestIds)
        ).getSpotInstanceRequests();
    }


    /**
     * The state name is null when EC2 reports no state; both detail arguments may be null.
     */
    private AwsInstance toAwsInstance(Instance instance, AutoScalingInstanceDetails autoScalingInstanceDetails, SpotInstanceRequest spotInstanceRequest) {
        String state = instance.getState() != null ? instance.getState().getName() : null;
        return AwsInstance.builder()
            .instanceId(instance.getInstanceId())
            .state(state)
            .launchTime(instance.getLaunchTime())
            .tags(instance.getTags())
            .autoScalingDetails(autoScalingInstanceDetails)
            .spotRequestDetails(spotInstanceRequest)
            .build();
    }
}
