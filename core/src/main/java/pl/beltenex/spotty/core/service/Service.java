/*
 * Declares a named service that can be started, stopped asynchronously, renamed, updated from a
 * ServiceInfo, and queried for its size and for its largest and smallest sub-services, each paired
 * with a number.
 */
package pl.beltenex.spotty.core.service;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.tuple.Pair;

import pl.beltenex.spotty.core.model.ServiceLocator;

public interface Service {
    String name();

    void start();

    CompletableFuture<Void> stop();

    ServiceInfo info();

    Service updateName(String name);

    void update(ServiceInfo info);

    int currentSize();

    Optional<Pair<ServiceLocator, Integer>> largestSubService();

    Optional<Pair<ServiceLocator, Integer>> smallestSubService();
}
