/*
 * Carries out the registration steps behind the bootstrap endpoints and the startup restart. init
 * has AwsBootstrap create a spot group from an on-demand group, while register adopts an existing
 * pair after updating both groups' termination policies. Both then register the spot group with
 * ManageSpotPricesService, record a ServiceLocator in Services and post a RegisterEvent on the
 * shared EventBus.
 */
package pl.beltenex.spotty.core.bootstrap;

import com.google.common.eventbus.EventBus;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

import pl.beltenex.spotty.core.commons.AutoScalingDiscovery;
import pl.beltenex.spotty.core.model.AutoScalingGroup;
import pl.beltenex.spotty.core.model.ServiceLocator;
import pl.beltenex.spotty.core.service.ManageSpotPricesService;
import pl.beltenex.spotty.core.service.Services;

@Component
class SpottyBootstrap {

    private final AwsBootstrap awsBootstrap;

    private final ManageSpotPricesService spotPricesService;

    private final AutoScalingDiscovery autoScalingDiscovery;

    private final Services services;

    private final EventBus eventBus;

    SpottyBootstrap(AwsBootstrap awsBootstrap, ManageSpotPricesService spotPricesService, AutoScalingDiscovery autoScalingDiscovery, Services services, EventBus eventBus) {
        this.awsBootstrap = awsBootstrap;
        this.spotPricesService = spotPricesService;
        this.autoScalingDiscovery = autoScalingDiscovery;
        this.services = services;
        this.eventBus = eventBus;
    }

    /**
     * Subscribes this bean to the EventBus once after construction. This no-argument method is
     * separate from the register overloads below.
     */
    @PostConstruct
    public void register() {
        eventBus.register(this);
    }

    /**
     * A new service starts unfrozen with the requested maxSize. The returned spot group name
     * becomes the init response body.
     */
    String init(String service, String onDemand, BigDecimal spotPrice, int maxSize, Map<String, String> other) {
        AutoScalingGroup spotGroup = awsBootstrap.bootUp(onDemand, service, spotPrice);

        String spot = spotGroup.name();
        spotPricesService.register(spotGroup);
        services.register(ServiceLocator.create(service, onDemand, spot), maxSize, false);

        eventBus.post(RegisterEvent.create(onDemand, spot, other));

        return spot;
    }

    /**
     * A null name, as on the controller path, takes the service name from the spot group. The max
     * size and frozen state also come from the existing spot group, and the event carries no extra
     * attributes.
     */
    void register(String name, String onDemand, String spot) {
        awsBootstrap.updateTerminationPolicy(onDemand);
        awsBootstrap.updateTerminationPolicy(spot);

        AutoScalingGroup spotGroup = AutoScalingGroup.create(autoScalingDiscovery.getAutoScalingGroupByName(spot));

        spotPricesService.register(spotGroup);

        ServiceLocator locator = ServiceLocator.create(name != null ? name : spotGroup.serviceName(), onDemand, spot);
        services.register(locator, spotGroup.maxSizeValue(), spotGroup.isFrozen());

        eventBus.post(RegisterEvent.create(onDemand, spot, Collections.emptyMap()));
    }
    void register(String onDemand, String spot) {
        register(null, onDemand, spot);
    }

    /**
     * Returns false both when no service named child is registered and when Services declines the
     * link.
     */
    boolean registerSubService(String parent, String child) {
        return services.get(child).map(childService -> services.registerSubService(parent, childService)).orElse(false);
    }

    void copyScalingPoliciesWithAlarms(String onDemandGroupName, String spotGroupName) {
        awsBootstrap.copyScalingPoliciesWithAlarms(onDemandGroupName, spotGroupName);
    }
}
