/*
 * Keeps one shared, periodically refreshed set of spot market prices for all groups. register adds
 * the markets derived from a group and its launch configuration. A fixed-rate task, started after
 * construction, fetches the latest prices for every known market asynchronously and swaps the
 * result in. getPrices lets callers read prices for chosen markets. Writes to spotMarkets happen
 * under the lock, while reads go through the volatile field without it.
 */
package pl.beltenex.spotty.core.service;

import com.amazonaws.services.autoscaling.model.LaunchConfiguration;
import com.google.common.base.Stopwatch;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.config.IntervalTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

import pl.beltenex.spotty.core.commons.LaunchConfigurationDiscovery;
import pl.beltenex.spotty.core.model.AutoScalingGroup;
import pl.beltenex.spotty.core.model.SpotMarketGroup;
import pl.beltenex.spotty.core.utils.Aws;
import pl.beltenex.spotty.core.visitor.Visitors;

@org.springframework.stereotype.Service
public class ManageSpotPricesService {
    private static final Logger log = LoggerFactory.getLogger(ManageSpotPricesService.class);

    /**
     * Volatile so that scheduler and future-completion threads see each replaced group; it stays
     * empty until register adds markets.
     */
    private volatile SpotMarketGroup spotMarkets = SpotMarketGroup.empty();

    /**
     * Serialises register and the swap, so a merge is not lost to a concurrent replace.
     */
    private Lock lock = new ReentrantLock();

    private GetSpotMarketPricesService getSpotMarketPricesService;
    private LaunchConfigurationDiscovery launchConfigurationDiscovery;
    private ScheduledTaskRegistrar scheduledTaskRegistrar;
    private ScheduledTask scheduledTask;

    @Value("${spotty.check.interval.price}")
    private int checkPriceInterval;

    public ManageSpotPricesService(GetSpotMarketPricesService getSpotMarketPricesService, LaunchConfigurationDiscovery launchConfigurationDiscovery, ScheduledTaskRegistrar scheduledTaskRegistrar) {
        this.getSpotMarketPricesService = getSpotMarketPricesService;
        this.launchConfigurationDiscovery = launchConfigurationDiscovery;
        this.scheduledTaskRegistrar = scheduledTaskRegistrar;
    }

    @PostConstruct
    public void start() {
        if (scheduledTask == null) {
            // checkPriceInterval is a period in milliseconds, the unit IntervalTask takes.
            scheduledTask = scheduledTaskRegistrar.scheduleFixedRateTask(new IntervalTask(this::updateSpotPrices, checkPriceInterval));
        }
    }

    @PreDestroy
    public void stop() {
        if (scheduledTask != null) {
            scheduledTask.cancel();
            scheduledTask = null;
        }
    }

    public void register(AutoScalingGroup group) {
        LaunchConfiguration configuration = launchConfigurationDiscovery.getLaunchConfiguration(group.launchConfigurationName());
        SpotMarketGroup newMarkets = Aws.spotMarkets(group, configuration);

        log.info("Registering spot markets for price monitoring: {}", newMarkets);
        lock.lock();
        try {
            // Merges into the current markets rather than replacing them, so markets registered
            // for earlier groups stay in the set.
            spotMarkets = newMarkets.accept(Visitors.Market.merge(spotMarkets));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Applies the selected visitor with the requested markets, then the withPrice visitor, to the
     * current snapshot.
     */
    SpotMarketGroup getPrices(SpotMarketGroup markets) {
        return spotMarkets
                .accept(Visitors.Market.selected(markets))
                .accept(Visitors.Market.withPrice());
    }

    void updateSpotPrices() {
        Stopwatch timer = Stopwatch.createStarted();
        // The method returns once the futures exist; the chained stages finish the update later,
        // possibly on another thread.
        List<CompletableFuture<SpotMarketGroup>> getPriceFutures = getSpotMarketPricesService.getLatestSpotPrices(spotMarkets);

        SpotMarketGroup.Builder builder = new SpotMarketGroup.Builder();
        // allOf waits for every future, so the join calls below do not block. If any future fails,
        // both stages are skipped and the markets stay unchanged for this round.
        CompletableFuture
                .allOf(getPriceFutures.toArray(new CompletableFuture[getPriceFutures.size()]))
                .thenAccept(v -> getPriceFutures.forEach(future -> builder.addAll(future.join())))
                .thenAccept(v -> compareAndSwapMarkets(builder.build(), timer));
    }

    SpotMarketGroup getSpotMarkets() {
        return spotMarkets;
    }

    void setSpotMarkets(SpotMarketGroup markets) {
        spotMarkets = markets;
    }

    private void compareAndSwapMarkets(SpotMarketGroup markets, Stopwatch timer) {
        SpotMarketGroup updated = spotMarkets.accept(Visitors.Market.updated(markets));
        lock.lock();
        try {
            // A size difference means the set changed during the fetch, e.g. register added a
            // market: 5 current markets against 4 fetched are merged so the new one is kept, while
            // equal sizes replace the set outright.
            if (spotMarkets.size() != markets.size()) {
                spotMarkets = spotMarkets.accept(Visitors.Market.merge(markets));
            } else {
                spotMarkets = markets;
            }
        } finally {
            lock.unlock();
        }
        // The timer was started before the fetch, so the logged time covers the whole asynchronous
        // round.
        timer.stop();

        log.info("Update prices in {}[ms], updated spot markets: {}", timer.elapsed(TimeUnit.MILLISECONDS), updated);
    }
}
