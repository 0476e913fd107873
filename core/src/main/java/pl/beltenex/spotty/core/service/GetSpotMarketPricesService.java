/*
 * Fetches current spot prices for a set of markets by splitting them per availability zone and
 * sending one asynchronous DescribeSpotPriceHistory request per zone. Each request is bounded by a
 * millisecond timeout. Any failure or timeout falls back to a group built from that zone's input
 * markets, so every zone still yields a SpotMarketGroup. Callers receive one future per zone and
 * combine them.
 */
package pl.beltenex.spotty.core.service;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeSpotPriceHistoryRequest;
import com.amazonaws.services.ec2.model.InstanceType;
import com.amazonaws.services.ec2.model.SpotPrice;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import pl.beltenex.spotty.core.model.SpotMarket;
import pl.beltenex.spotty.core.model.SpotMarketGroup;
import pl.beltenex.spotty.core.utils.Collectibles;
import pl.beltenex.spotty.core.utils.Futures;

@Service
public class GetSpotMarketPricesService {

    private final AmazonEC2 amazonEc2;
    /**
     * Per-zone limit in milliseconds, applied separately to each future.
     */
    private final int getPricesTimeout;

    public GetSpotMarketPricesService(AmazonEC2 amazonEC2,
                                      @Value("${spotty.get.prices.timeout}")
                                      int getPricesTimeout) {
        this.amazonEc2 = amazonEC2;
        this.getPricesTimeout = getPricesTimeout;
    }

    /**
     * Each availability zone gets its own future. The list follows the grouping map's iteration
     * order, not the input order, and an empty input gives an empty list.
     */
    List<CompletableFuture<SpotMarketGroup>> getLatestSpotPrices(SpotMarketGroup markets) {

        Map<String, List<SpotMarket>> marketsPerAvailabilityZone = markets.stream()
                .collect(Collectors.groupingBy(SpotMarket::getAvailabilityZone));

        return marketsPerAvailabilityZone.values().stream()
                .map(this::getAsyncOrTimeoutSpotPrice)
                .collect(Collectors.toList());
    }

    /**
     * exceptionally catches both the timeout from Futures.completeWithin and any SDK error. It
     * replaces them with the zone's original markets, as they were passed in.
     */
    private CompletableFuture<SpotMarketGroup> getAsyncOrTimeoutSpotPrice(List<SpotMarket> markets) {
        DescribeSpotPriceHistoryRequest request = prepareSpotPriceHistoryRequest(markets);

        return Futures.completeWithin(getAsyncSpotPrice(request),
                Duration.ofMillis(getPricesTimeout))
                .exceptionally(throwable -> new SpotMarketGroup.Builder().addAll(markets).build());
    }

    /**
     * supplyAsync without an executor runs the blocking SDK call on the common ForkJoinPool. Each
     * returned SpotPrice becomes a SpotMarket, and the results are gathered into a group.
     */
    private CompletableFuture<SpotMarketGroup> getAsyncSpotPrice(DescribeSpotPriceHistoryRequest request) {
        return CompletableFuture.supplyAsync(() -> amazonEc2.describeSpotPriceHistory(request))
                .thenApply(result -> result.getSpotPriceHistory().stream()
                        .map(GetSpotMarketPricesService::spotMarket)
                        .collect(Collectibles.toMarketGroup()));
    }

    /**
     * Zone and product description are taken from the first market only, so the list must be
     * non-empty and share one product description. Instance types are collected from every market.
     * The start time is the current instant.
     */
    private DescribeSpotPriceHistoryRequest prepareSpotPriceHistoryRequest(List<SpotMarket> marketsInSingleAZ) {
        String availabilityZone = marketsInSingleAZ.get(0).getAvailabilityZone();
        String productDescription = marketsInSingleAZ.get(0).getProductDescription();
        InstanceType[] instanceTypes = marketsInSingleAZ.stream()
                .map(SpotMarket::getInstanceType)
                .toArray(InstanceType[]::new);

        return new DescribeSpotPriceHistoryRequest()
                .withAvailabilityZone(availabilityZone)
                .withProductDescriptions(productDescription)
                .withInstanceTypes(instanceTypes)
                .withStartTime(Date.from(Instant.now()));
    }

    /**
     * Copies each price record into a SpotMarket. InstanceType.fromValue maps the string type back
     * to the SDK enum.
     */
    private static SpotMarket spotMarket(SpotPrice spotPrice) {
        return new SpotMarket.Builder()
                .withAvailabilityZone(spotPrice.getAvailabilityZone())
                .withInstanceType(InstanceType.fromValue(spotPrice.getInstanceType()))
                .withProductDescription(spotPrice.getProductDescription())
                .withSpotPrice(spotPrice.getSpotPrice())
                .withUpdateTime(spotPrice.getTimestamp())
                .build();
    }
}
