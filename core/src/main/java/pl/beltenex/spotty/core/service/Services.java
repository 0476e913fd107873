/*
 * Keeps a concurrent registry of services keyed by name, building each single service from Spring
 * beans, tagging its spot group with the requested max size and starting it. Deregistration stops
 * the service asynchronously, then removes it from the map and posts a DeregisterEvent describing
 * its sub-services' autoscaling groups to the event bus. Sub-services are grouped under an
 * aggregating parent created on first use, renamed to "parent.child" with their groups retagged.
 * An update addressed to a dotted name is rewrapped as an update of its parent carrying one
 * sub-service.
 */
package pl.beltenex.spotty.core.service;

import com.google.common.eventbus.EventBus;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import pl.beltenex.spotty.core.logging.ActionLogger;
import pl.beltenex.spotty.core.model.AutoScalingGroup;
import pl.beltenex.spotty.core.model.ServiceLocator;
import pl.beltenex.spotty.core.teardown.DeregisterEvent;

@Component
public class Services {

    private static final Logger log = LoggerFactory.getLogger(Services.class);

    private final ApplicationContext context;

    /**
     * Keyed by service name; a ConcurrentHashMap because deregister removes entries from a
     * future's completion stage, which may run on another thread than request handling.
     */
    private final Map<String, Service> managedServices;
    private final AwsOperationsFacade awsFacade;
    private final EventBus eventBus;

    public Services(ApplicationContext context) {
        this.context = context;
        this.managedServices = new ConcurrentHashMap<>();
        this.awsFacade = context.getBean(AwsOperationsFacade.class);
        this.eventBus = context.getBean(EventBus.class);
    }

    /**
     * A duplicate name is rejected before any bean is fetched or tag written. The on-demand and
     * spot managers are obtained with the locator as a bean argument. The tag is written before
     * the service enters the map and starts.
     */
    public void register(ServiceLocator locator, int maxSize, boolean frozen) {
        if (managedServices.containsKey(locator.name())) {
            throw new IllegalArgumentException("Service name already exists");
        }
        SingleService service = new SingleService(locator,
                context.getBean(ActionLogger.class),
                context.getBean(AwsOperationsFacade.class),
                context.getBean(ManageOnDemandGroupService.class, locator),
                context.getBean(ManageSpotGroupService.class, locator),
                maxSize, frozen);

        awsFacade.createOrUpdateTag(locator.spotGroup(), "cw:spotty:max-size", Integer.toString(maxSize));

        managedServices.put(locator.name(), service);
        service.start();
    }

    /**
     * Returns at once; the entry leaves the map only after the stop future completes, so the
     * service stays visible to get and getInfoForAll while it migrates. Each later stage runs only
     * if the earlier ones succeeded, so a failed stop leaves the entry in place; any failure is
     * logged and swallowed. An unknown name throws immediately instead.
     */
    public void deregister(String serviceName) {
        Service service = managedServices.get(serviceName);
        if (service != null) {
            service.stop()
                    .thenAccept(ignoreMe -> managedServices.remove(serviceName))
                    .thenAccept(ignoreMe -> eventBus.post(deregisterMetrics(service)))
                    .exceptionally(e -> {
                        log.warn(String.format("Unable to deregister service %s", serviceName), e);
                        return null;
                    });
        } else {
            throw new IllegalArgumentException("You're trying to remove non-existing service " + serviceName);
        }
    }

    /**
     * Looks up each sub-service's on-demand and spot group through the facade at deregistration
     * time, so the event carries the groups' current state; both lists follow the same sub-service
     * order.
     */
    private DeregisterEvent deregisterMetrics(Service service) {
        List<AutoScalingGroup> onDemands = getOnDemandGroups(service);
        List<AutoScalingGroup> spots = getSpotGroups(service);

        return DeregisterEvent.create(onDemands, spots);
    }

    private List<AutoScalingGroup> getOnDemandGroups(Service service) {
        return service.info().subServices().stream()
                .map(ServiceInfo::onDemandGroup)
                .map(awsFacade::autoScalingGroup)
                .collect(Collectors.toList());
    }

    private List<AutoScalingGroup> getSpotGroups(Service service) {
        return service.info().subServices().stream()
                    .map(ServiceInfo::spotGroup)
                    .map(awsFacade::autoScalingGroup)
                    .collect(Collectors.toList());
    }

    public List<ServiceInfo> getInfoForAll() {
        return managedServices.values().stream()
                .map(Service::info)
                .collect(Collectors.toList());
    }

    public Optional<Service> get(String name) {
        return Optional.ofNullable(managedServices.get(name));
    }

    public Optional<ServiceInfo> getInfo(String name) {
        return get(name).map(Service::info);
    }

    /**
     * Infos with no on-demand group are skipped, and collecting into a Set merges duplicate group
     * names.
     */
    public Set<String> getOnDemandGroupNames() {
        return managedServices.values().stream()
                .map(Service::info)
                .map(ServiceInfo::onDemandGroup)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * computeIfAbsent creates an aggregating parent the first time a name is seen. If the name
     * already belongs to a non-aggregating service, nothing changes and false is returned.
     * Otherwise the child's own top-level entry is dropped, both its groups are retagged with the
     * dotted name, and a renamed copy goes to the parent, whose addSubService result is returned;
     * e.g. parent "web" and child "api" give "web.api".
     */
    public boolean registerSubService(String parent, Service child) {
        Service service = managedServices.computeIfAbsent(parent, this::createAggregatingService);
        if (service instanceof AggregatingService) {
            managedServices.remove(child.name());
            AggregatingService parentService = (AggregatingService) service;

            String newName = parent + "." + child.name();

            awsFacade.createOrUpdateTag(child.info().onDemandGroup(), "cw:spotty-nm:service-name", newName);
            awsFacade.createOrUpdateTag(child.info().spotGroup(), "cw:spotty-nm:service-name", newName);

            return parentService.addSubService(child.updateName(newName));
        } else {
            return false;
        }
    }

    public void update(ServiceInfo info) {
        // A dotted name with no sub-services addresses a child directly. The split limit of 2
        // keeps everything after the first dot, so "a.b.c" yields parent "a" while the child keeps
        // the full name. The recursive call carries a one-element sub-service list, so it skips
        // this branch and resolves the parent in the map.
        if (info.subServices().isEmpty() && info.name().contains(".")) {
            String[] nameParts = info.name().split("\\.", 2);
            String parent = nameParts[0];
            update(ServiceInfo.builder().name(parent)
                    .subServices(Collections.singletonList(ServiceInfo.builder()
                            .name(info.name())
                            .onDemandGroup(info.onDemandGroup())
                            .spotGroup(info.spotGroup())
                            .maxSize(info.maxSize())
                            .frozen(info.frozen())
                            .build()))
                    .build());
            return;
        }
        Service service = managedServices.get(info.name());
        service.update(info);
    }

    /**
     * The aggregating bean receives its name, an action logger and the shared facade as
     * constructor arguments.
     */
    private Service createAggregatingService(String name) {
        return context.getBean(AggregatingService.class, name, context.getBean(ActionLogger.class), awsFacade);
    }
}
