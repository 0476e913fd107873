/*
 * Reconciles a spot group's actual max size with the requested max read from the group
 * (maxSizeValue). Raising is done in one resize. Lowering while the spot group's desired count
 * still exceeds the target moves capacity one step at a time: one on-demand instance is added if
 * the on-demand group has room, and spot desired and max both drop by one. Once desired is within
 * the target, the max is set directly; repeated calls thus converge.
 */
package pl.beltenex.spotty.core.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.beltenex.spotty.core.model.AutoScalingGroup;
import pl.beltenex.spotty.core.model.GroupSizes;
import pl.beltenex.spotty.core.model.ManagedServiceInfo;

@Component
public class UpdateSpotGroupMaxSizeService {

    private static final Logger log = LoggerFactory.getLogger(UpdateSpotGroupMaxSizeService.class);

    private final AwsOperationsFacade awsOperationsFacade;

    public UpdateSpotGroupMaxSizeService(AwsOperationsFacade awsOperationsFacade) {
        this.awsOperationsFacade = awsOperationsFacade;
    }

    void update(AutoScalingGroup onDemand, AutoScalingGroup spot) {
        ManagedServiceInfo service = serviceWith(onDemand, spot);

        GroupSizes onDemandSizes = onDemand.sizes();
        GroupSizes spotSizes = spot.sizes();

        int requestedSpotMax = spot.maxSizeValue();

        log.info("{} status checked: on-demand {}, spot {}, max-size tag={}",
                service.serviceName(), onDemandSizes, spotSizes, requestedSpotMax);

        // Nothing is resized when the group's max already equals the requested value.
        if (spotSizes.max() != requestedSpotMax) {
            resize(service, onDemandSizes, spotSizes, requestedSpotMax);
        }
    }

    private void resize(ManagedServiceInfo service, GroupSizes onDemandSizes, GroupSizes spotSizes, int requestedSpotMax) {
        // e.g. max 2 and requested 4 gives one resize to max 4 with desired unchanged.
        if (spotSizes.max() < requestedSpotMax) {
            increaseImmediately(service, spotSizes, requestedSpotMax);
        } else {
            decrease(service, onDemandSizes, spotSizes, requestedSpotMax);
        }
    }

    private ManagedServiceInfo serviceWith(AutoScalingGroup onDemandGroup, AutoScalingGroup spotGroup) {
        return ManagedServiceInfo.builder()
                .name(onDemandGroup.serviceName())
                .onDemandGroup(onDemandGroup.name())
                .spotGroup(spotGroup.name())
                .build();
    }

    private void increaseImmediately(ManagedServiceInfo service, GroupSizes spotSizes, int requestedSpotMax) {
        GroupSizes newSpotSizes = spotSizes.withMax(requestedSpotMax);

        log.info("Increasing {} spot group max size to {}", service, requestedSpotMax);
        awsOperationsFacade.resize(service.spotGroup(), newSpotSizes);
    }

    private void decrease(ManagedServiceInfo service, GroupSizes onDemandSizes, GroupSizes spotSizes, int requestedMax) {
        // e.g. desired 5, max 5, requested 3: this call leaves spot at desired 4, max 4; the next
        // leaves desired 3, max 3; after that max equals the target and update does nothing. With
        // desired 2, max 5, requested 3, the max goes straight to 3.
        if (shouldDecreaseDesiredInSpots(spotSizes, requestedMax)) {
            addOnDemandIfPossible(service, onDemandSizes);
            removeOneSpot(service, spotSizes);
        } else {
            decreaseImmediately(service, spotSizes, requestedMax);
        }
    }

    private void decreaseImmediately(ManagedServiceInfo service, GroupSizes spotSizes, int requestedSpotMax) {
        awsOperationsFacade.resize(service.spotGroup(), spotSizes.withMax(requestedSpotMax));
    }

    private boolean shouldDecreaseDesiredInSpots(GroupSizes spotSizes, int requestedSpotMax) {
        return spotSizes.desired() > requestedSpotMax;
    }

    private void addOnDemandIfPossible(ManagedServiceInfo service, GroupSizes onDemandSizes) {
        // The on-demand group grows only while desired is below its max; the spot reduction
        // happens either way.
        if (hasSlotInOnDemands(onDemandSizes)) {
            addNewOnDemand(service, onDemandSizes);
        }
    }

    private boolean hasSlotInOnDemands(GroupSizes onDemandSizes) {
        return onDemandSizes.desired() < onDemandSizes.max();
    }

    private void addNewOnDemand(ManagedServiceInfo service, GroupSizes onDemandSizes) {
        awsOperationsFacade.resize(service.onDemandGroup(), onDemandSizes.increaseDesired());
    }

    private void removeOneSpot(ManagedServiceInfo service, GroupSizes spotSizes) {
        // Max is first pinned to desired, then both drop by one, so the spot group ends with max
        // equal to desired, one below its previous desired.
        GroupSizes newSpotSizes = spotSizes.withMax(spotSizes.desired()).decreaseDesired().decreaseMax();
        String spotGroupName = service.spotGroup();
        awsOperationsFacade.resize(spotGroupName, newSpotSizes);
    }
}
