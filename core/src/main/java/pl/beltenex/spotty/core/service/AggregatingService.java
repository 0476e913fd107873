/*
 * A prototype-scoped Spring component that groups named sub-services, forwards start, stop and
 * update calls to them, and sums their sizes. Sub-services live in a concurrent map keyed by name.
 * A scheduled task finds the largest and smallest leaf locators by descending through the biggest
 * and smallest children. When their sizes differ by more than one, it asks the AWS facade to
 * balance them and records the action under this service's name.
 */
package pl.beltenex.spotty.core.service;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import pl.beltenex.spotty.core.logging.ActionLogger;
import pl.beltenex.spotty.core.logging.Actions;
import pl.beltenex.spotty.core.model.ServiceLocator;

@Component
@Scope("prototype")
public class AggregatingService implements Service {
    private static final Logger log = LoggerFactory.getLogger(AggregatingService.class);

    /**
     * Not final, because updateName replaces it. The action log entries use the current value.
     */
    private String name;
    private final ActionLogger actionLogger;
    private final AwsOperationsFacade awsOperationsFacade;
    /**
     * Keyed by each sub-service's name at the moment it was added. A later rename of a sub-service
     * does not move its key. The concurrent map lets the scheduled thread iterate while others add
     * entries.
     */
    private final Map<String, Service> subServices;

    public AggregatingService(String name, ActionLogger actionLogger, AwsOperationsFacade awsOperationsFacade) {
        this.name = name;
        this.actionLogger = actionLogger;
        this.awsOperationsFacade = awsOperationsFacade;
        subServices = new ConcurrentHashMap<>();
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Service updateName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public ServiceInfo info() {
        return ServiceInfo.builder()
                .name(name)
                .subServices(subServices.values().stream().map(Service::info).collect(Collectors.toList()))
                .build();
    }

    @Override
    public void start() {
        performRecursively(Service::start);
    }

    @Override
    public CompletableFuture<Void> stop() {
        // Triggers every sub-service's stop before waiting on any of them. With no sub-services,
        // allOf gets an empty array and completes at once.
        CompletableFuture[] futures = subServices.values()
                .stream()
                .map(Service::stop)
                .toArray(CompletableFuture[]::new);

        return CompletableFuture.allOf(futures);
    }

    @Override
    public void update(ServiceInfo info) {
        // Pairs each sub-service with the first info entry of the same name. Sub-services without
        // a match are left unchanged, and info entries with no matching sub-service are ignored.
        subServices.values()
                .forEach(service -> info.subServices()
                        .stream()
                        .filter(subInfo -> Objects.equals(subInfo.name(), service.name()))
                        .findFirst()
                        .ifPresent(service::update));
    }

    @Override
    public int currentSize() {
        return subServices.values().stream()
                .mapToInt(Service::currentSize)
                .sum();
    }

    @Override
    public Optional<Pair<ServiceLocator, Integer>> largestSubService() {
        // Picks the child with the highest summed size, then delegates to that child, so the
        // result comes from a leaf. An empty map gives an empty Optional.
        return subServices.values().stream()
                .max(Comparator.comparing(Service::currentSize))
                .flatMap(Service::largestSubService);
    }

    @Override
    public Optional<Pair<ServiceLocator, Integer>> smallestSubService() {
        return subServices.values().stream()
                .min(Comparator.comparing(Service::currentSize))
                .flatMap(Service::smallestSubService);
    }

    /**
     * First run comes 60 seconds after startup, then at the configured rate, which defaults to
     * 600000 ms.
     */
    @Scheduled(initialDelay = 60_000, fixedRateString = "${spotty.keep.balance.between.zones.interval:600000}")
    void keepBalanceBetweenZones() {
        // With zero or one sub-service there is no pair to balance between.
        if (subServices.size() < 2) {
            log.warn("Only single sub-service registered {}", subServices.keySet());
            return;
        }

        Optional<Pair<ServiceLocator, Integer>> max = largestSubService();
        Optional<Pair<ServiceLocator, Integer>> min = smallestSubService();

        if (max.isPresent() && min.isPresent()) {
            balanceIfNecessary(max.get(), min.get());
        }
    }

    private void balanceIfNecessary(Pair<ServiceLocator, Integer> max, Pair<ServiceLocator, Integer> min) {
        // Compares leaf sizes, not top-level sums. For example, 5 and 3 differ by 2, so balancing
        // runs. 4 and 3 differ by 1, so nothing is done, since moving one would give 3 and 4.
        if (max.getValue() - min.getValue() > 1) {
            awsOperationsFacade.balance(max.getKey(), min.getKey());
            actionLogger.log(name, Actions.balanceBetweenZones(max, min));
        }
    }

    /**
     * Replaces any existing entry with the same name and always reports true.
     */
    boolean addSubService(Service subservice) {
        subServices.put(subservice.name(), subservice);
        return true;
    }

    private void performRecursively(Consumer<Service> action) {
        subServices.values().forEach(action);
    }
}
