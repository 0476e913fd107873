/*
 * Exercises the scheduled capacity jobs against states/capacity.json, with each test on its own
 * groups. Most tests register a pair over REST and then wait for the one-second scans to act,
 * checking the results in the stub's groups, instances and tags. Some tests call beans directly:
 * the SDK client to change a group mid-test, the balancing of an aggregating service, the
 * spot-price service and the processed on-demand cache.
 */
package pl.beltenex.spotty.core.service;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.UpdateAutoScalingGroupRequest;
import com.amazonaws.services.ec2.model.InstanceType;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Ticker;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;

import pl.beltenex.spotty.app.AwsStub;
import pl.beltenex.spotty.app.StubbedApplicationTest;
import pl.beltenex.spotty.core.model.SpotMarket;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The scheduled jobs that move capacity, on their own groups of states/capacity.json.
 */
class CapacityJobsTest extends StubbedApplicationTest {

    @Autowired
    private Services services;

    @Autowired
    private ManageSpotPricesService spotPricesService;

    @Autowired
    private ProcessedOnDemandsCache processedOnDemandsCache;

    @Autowired
    private AmazonAutoScaling autoScaling;

    /**
     * The path AwsStub set as a system property, removed on every stub start.
     */
    @Value("${spotty.processed.ondemands.cache.file}")
    private String cacheFile;

    @BeforeAll
    static void stub() {
        AwsStub.start("states/capacity.json");
    }

    @Test
    void onDemandNearFullHourMovesToSpotThenOnDemandShrinks() throws Exception {
        call(HttpMethod.POST, "/bootstrap/register/web/web-spot", null);

        // Waits until web shrinks to one desired instance and web-spot holds one instance. Then
        // only the young on-demand instance remains, the near-hour one is in the processed cache,
        // and the migration tags are reset.
        await("a spot instance replaces the on-demand one near its full hour",
                () -> group("web").get("desired").asInt() == 1 && group("web-spot").get("instances").size() == 1);

        assertThat(group("web").get("instances").toString()).isEqualTo("[\"i-web-young\"]");
        assertThat(group("web-spot").get("desired").asInt()).isEqualTo(1);
        assertThat(processedOnDemandsCache.contains("i-web-near-hour")).isTrue();
        assertThat(tag("web", "cw:spotty:decrease-on-demand-size-by")).isEqualTo("0");
        assertThat(tag("web", "cw:spotty:expected-health-spot-count")).isNull();
    }

    @Test
    void interruptedSpotIsProcessedOnceAndHandsCapacityBack() throws Exception {
        call(HttpMethod.POST, "/bootstrap/register/batch/batch-spot", null);

        // The interrupted spot raises batch's desired to 2. The 2.5-second pause spans at least
        // two scans, so processing the same spot twice would push desired above 2.
        await("the on-demand group takes the interrupted spot's place", () -> group("batch").get("desired").asInt() == 2);
        Thread.sleep(2500);

        assertThat(group("batch").get("desired").asInt()).isEqualTo(2);
        assertThat(tag("batch", "cw:spotty:suspended-migration-to-spots-till")).isNotNull();
        JsonNode instances = AwsStub.state().get("instances");
        instances.forEach(instance -> {
            // A missing tag becomes a missing node, and asText(null) turns it into null.
            // i-jobs-lost is skipped because whether it has been processed depends on the order
            // the tests run in.
            String processed = instance.get("tags").path("cw:spotty:spot-request-processed").asText(null);
            if (instance.get("id").asText().equals("i-batch-lost")) {
                assertThat(processed).isEqualTo("true");
            } else if (!instance.get("id").asText().equals("i-jobs-lost")) {
                assertThat(processed).isNull();
            }
        });
    }

    @Test
    void interruptedSpotWaitsForRoomInTheOnDemandGroup() throws Exception {
        call(HttpMethod.POST, "/bootstrap/register/jobs/jobs-spot", null);
        // jobs has no room at first, so scans run for 2.5 seconds while the on-demand group cannot
        // grow. Raising max to 2 through the SDK lets the pending spot be handled.
        Thread.sleep(2500);

        autoScaling.updateAutoScalingGroup(new UpdateAutoScalingGroupRequest().withAutoScalingGroupName("jobs").withMaxSize(2));

        await("the on-demand group takes the interrupted spot's place once it has room", () -> group("jobs").get("desired").asInt() == 2);
    }

    @Test
    void spotMaxFollowsTagUpInOneStepAndDownOneSpotAtATime() throws Exception {
        call(HttpMethod.POST, "/bootstrap/register/ads/ads-spot", null);

        // Raising maxSize to 6 lifts the spot max in one step while desired stays 2. Lowering it
        // to 0 empties the spot group, and ads' on-demand desired ends at 3.
        call(HttpMethod.PUT, "/services", "{\"name\":\"ads\",\"maxSize\":6,\"frozen\":false}");
        await("the spot max rises to 6", () -> group("ads-spot").get("max").asInt() == 6);
        assertThat(group("ads-spot").get("desired").asInt()).isEqualTo(2);

        call(HttpMethod.PUT, "/services", "{\"name\":\"ads\",\"maxSize\":0,\"frozen\":false}");
        await("the spot group empties", () -> group("ads-spot").get("max").asInt() == 0);

        assertThat(group("ads-spot").get("desired").asInt()).isEqualTo(0);
        assertThat(group("ads").get("desired").asInt()).isEqualTo(3);
    }

    @Test
    void registeredMarketsGetTheirSpotPrices() throws Exception {
        call(HttpMethod.POST, "/bootstrap/register/api/api-spot", null);

        // The scheduled price job fills in prices, so the test waits until the c5.xlarge market
        // has one; the price is then compared ignoring scale, as 0.07.
        await("the c5.xlarge market is priced", () -> spotPricesService.getSpotMarkets().stream()
                .anyMatch(market -> market.getInstanceType() == InstanceType.C5Xlarge && market.getSpotPrice() != null));

        SpotMarket market = spotPricesService.getSpotMarkets().stream()
                .filter(m -> m.getInstanceType() == InstanceType.C5Xlarge).findFirst().get();
        assertThat(market.getAvailabilityZone()).isEqualTo("us-east-1a");
        assertThat(market.getSpotPrice()).isEqualByComparingTo(new BigDecimal("0.07"));
        assertThat(market.getUpdateTime()).isNotNull();
    }

    @Test
    void subServicesDifferingByMoreThanOneAreBalanced() throws Exception {
        call(HttpMethod.POST, "/bootstrap/register/east/east-spot", null);
        call(HttpMethod.POST, "/bootstrap/register/west/west-spot", null);
        call(HttpMethod.POST, "/bootstrap/register-subservice/zones/east", null);
        call(HttpMethod.POST, "/bootstrap/register-subservice/zones/west", null);

        ((AggregatingService) services.get("zones").get()).keepBalanceBetweenZones();

        // After one direct balancing call, the two sub-services' on-demand groups differ by one (3
        // and 2), and the log shows balancing among its actions.
        assertThat(group("east").get("desired").asInt()).isEqualTo(3);
        assertThat(group("west").get("desired").asInt()).isEqualTo(2);
        JsonNode log = getJson("/log/zones");
        assertThat(log.findValuesAsText("source")).contains("actionLog", "awsOnDemand", "awsSpot");
        assertThat(log.findValuesAsText("type")).contains("BALANCE_BETWEEN_ZONES", "AWS");
    }

    @Test
    void processedOnDemandsSurviveARestart() throws Exception {
        processedOnDemandsCache.put("i-processed");

        processedOnDemandsCache.dumpCacheToFile();
        // A new cache on the same file acts as a restart; the 55 is passed as it stands.
        ProcessedOnDemandsCache restarted = new ProcessedOnDemandsCache(Ticker.systemTicker(), 55, Paths.get(cacheFile));
        restarted.readCacheFromFile();

        assertThat(new String(Files.readAllBytes(Paths.get(cacheFile)))).contains("i-processed");
        assertThat(restarted.contains("i-processed")).isTrue();
    }
}
