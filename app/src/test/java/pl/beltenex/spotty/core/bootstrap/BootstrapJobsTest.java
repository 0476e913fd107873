/*
 * Exercises the REST jobs against the groups of states/bootstrap.json: init, register, copying
 * scaling policies, sub-services, the services API, deregister and the log. Every test uses its
 * own service names, so all tests can share one stub state whatever order they run in. Results are
 * checked in two ways: through the stub's groups, launch configurations, policies, alarms and
 * tags, and through the program's /services and /log responses. Some checks wait with await,
 * because part of the work runs in the scheduled jobs or asynchronously.
 */
package pl.beltenex.spotty.core.bootstrap;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import pl.beltenex.spotty.app.AwsStub;
import pl.beltenex.spotty.app.StubbedApplicationTest;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The REST jobs: bootstrap, services and log, each on its own groups of states/bootstrap.json.
 */
class BootstrapJobsTest extends StubbedApplicationTest {

    /**
     * Static and run before the Spring context is built, so the stub's properties are in place
     * when the program starts.
     */
    @BeforeAll
    static void stub() {
        AwsStub.start("states/bootstrap.json");
    }

    @Test
    void initCreatesSpotTwinAndRefusesSecondInit() throws Exception {
        String body = "{\"service-name\":\"web\",\"spot-price\":0.05,\"max-size\":4,\"other\":{}}";

        // The German default locale writes decimals with a comma. This checks that the spot price
        // still reaches the launch configuration as "0.05". The previous locale is restored right
        // after the call.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        ResponseEntity<String> created = call(HttpMethod.POST, "/bootstrap/init/web", body);
        Locale.setDefault(locale);

        assertThat(created.getBody()).isEqualTo("web-spot");
        JsonNode spot = group("web-spot");
        assertThat(List.of(spot.get("min").asInt(), spot.get("desired").asInt())).containsExactly(0, 0);
        assertThat(spot.get("launchConfiguration").asText()).isEqualTo("web-lc-spot");
        // Expects the spot launch configuration to be appended as the fourth entry of the state,
        // at index 3.
        JsonNode spotLaunchConfiguration = AwsStub.state().get("launchConfigurations").get(3);
        assertThat(spotLaunchConfiguration.get("name").asText()).isEqualTo("web-lc-spot");
        assertThat(spotLaunchConfiguration.get("spotPrice").asText()).isEqualTo("0.05");
        assertThat(spotLaunchConfiguration.get("securityGroups").get(0).asText()).isEqualTo("sg-web");
        assertThat(tag("web", "cw:spotty:group-type")).isEqualTo("on-demand");
        assertThat(tag("web-spot", "cw:spotty:group-type")).isEqualTo("spot");
        assertThat(tag("web-spot", "cw:spotty-nm:service-name")).isEqualTo("web");
        assertThat(tag("web", "cw:spotty:enabled")).isEqualTo("true");
        assertThat(tag("web-spot", "cw:spotty:max-size")).isEqualTo("4");
        assertThat(group("web").get("terminationPolicies").get(0).asText()).isEqualTo("ClosestToNextInstanceHour");
        // Init only writes the max-size tag; the scheduled update-max-size job, run every second
        // here, later raises the spot group's max to 4.
        await("the spot max follows the max-size tag", () -> group("web-spot").get("max").asInt() == 4);

        // A repeated init for the same service gives SERVICE_ALREADY_EXISTS. Changing only the
        // service-name value to web2, while keeping the /web path, gives
        // ONDEMAND_GROUP_ALREADY_EXISTS.
        ResponseEntity<String> again = call(HttpMethod.POST, "/bootstrap/init/web", body);
        assertThat(again.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(again.getBody()).isEqualTo("SERVICE_ALREADY_EXISTS");
        ResponseEntity<String> otherName = call(HttpMethod.POST, "/bootstrap/init/web",
                body.replace("\"web\"", "\"web2\""));
        assertThat(otherName.getBody()).isEqualTo("ONDEMAND_GROUP_ALREADY_EXISTS");
    }

    @Test
    void registerTakesMaxSizeAndFreezeFromSpotGroup() throws Exception {
        // Registering copies maxSize 3 and the frozen flag from the existing state of shop-spot
        // instead of taking them from the request.
        call(HttpMethod.POST, "/bootstrap/register/shop/shop-spot", null);

        JsonNode shop = getJson("/services/shop");
        assertThat(shop.get("onDemandGroup").asText()).isEqualTo("shop");
        assertThat(shop.get("spotGroup").asText()).isEqualTo("shop-spot");
        assertThat(shop.get("maxSize").asInt()).isEqualTo(3);
        assertThat(shop.get("frozen").asBoolean()).isTrue();
        assertThat(group("shop-spot").get("terminationPolicies").get(0).asText()).isEqualTo("ClosestToNextInstanceHour");
    }

    @Test
    void copyScalingPoliciesRetargetsAlarms() {
        // Expects the copied policy as the third policy, aimed at feed-spot with the same
        // adjustment of 2, plus a third alarm.
        call(HttpMethod.POST, "/bootstrap/copy-scaling-policies/feed/feed-spot", null);

        JsonNode state = AwsStub.state();
        JsonNode policy = state.get("policies").get(2);
        assertThat(policy.get("group").asText()).isEqualTo("feed-spot");
        assertThat(policy.get("scalingAdjustment").asInt()).isEqualTo(2);
        assertThat(state.get("alarms")).hasSize(3);
        JsonNode alarm = state.get("alarms").get(2);
        assertThat(alarm.get("name").asText()).isEqualTo("feed-queue-spot");
        // The new alarm must trigger the copied policy's ARN, and only its AutoScalingGroupName
        // dimension is retargeted; the Queue dimension and the threshold are kept.
        assertThat(alarm.get("alarmActions").get(0).asText()).isEqualTo(policy.get("arn").asText());
        assertThat(alarm.get("dimensions").toString())
                .isEqualTo("[{\"name\":\"AutoScalingGroupName\",\"value\":\"feed-spot\"},{\"name\":\"Queue\",\"value\":\"in\"}]");
        assertThat(alarm.get("threshold").asDouble()).isEqualTo(100.0);
    }

    @Test
    void subServiceIsRenamedAndUpdatedThroughItsDottedName() throws Exception {
        // Attaching a service that is not registered, here nope, is refused with 400 before eu is
        // registered.
        assertThat(call(HttpMethod.POST, "/bootstrap/register-subservice/region/nope", null).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        call(HttpMethod.POST, "/bootstrap/register/eu/eu-spot", null);

        assertThat(call(HttpMethod.POST, "/bootstrap/register-subservice/region/eu", null).getStatusCode())
                .isEqualTo(HttpStatus.OK);

        JsonNode region = getJson("/services/region");
        assertThat(region.get("subServices").get(0).get("name").asText()).isEqualTo("region.eu");
        // Once eu is a sub-service it no longer has a top-level entry, so its lookup returns an
        // empty body.
        assertThat(rest.getForObject("/services/eu", String.class)).isNull();
        assertThat(tag("eu", "cw:spotty-nm:service-name")).isEqualTo("region.eu");
        assertThat(tag("eu-spot", "cw:spotty-nm:service-name")).isEqualTo("region.eu");

        // Updating by the dotted name reaches the sub-service, writes the max-size tag on eu-spot
        // and shows in the parent's listing.
        call(HttpMethod.PUT, "/services", "{\"name\":\"region.eu\",\"maxSize\":2,\"frozen\":false}");
        assertThat(tag("eu-spot", "cw:spotty:max-size")).isEqualTo("2");
        assertThat(getJson("/services/region").get("subServices").get(0).get("maxSize").asInt()).isEqualTo(2);
    }

    @Test
    void servicesAreListedAndRead() throws Exception {
        call(HttpMethod.POST, "/bootstrap/register/news/news-spot", null);

        List<String> names = new ArrayList<>();
        getJson("/services").forEach(service -> names.add(service.get("name").asText()));
        assertThat(names).contains("news");
        JsonNode news = getJson("/services/news");
        assertThat(news.get("spotGroup").asText()).isEqualTo("news-spot");
        assertThat(news.get("maxSize").asInt()).isEqualTo(1);
        // An unknown service yields an empty body, read as null.
        assertThat(rest.getForObject("/services/unknown", String.class)).isNull();
    }

    @Test
    void updateSetsMaxSizeTagAndFreezesThenUnfreezesBothGroups() throws Exception {
        call(HttpMethod.POST, "/bootstrap/register/cart/cart-spot", null);

        call(HttpMethod.PUT, "/services", "{\"name\":\"cart\",\"maxSize\":5,\"frozen\":true}");

        assertThat(tag("cart-spot", "cw:spotty:max-size")).isEqualTo("5");
        assertThat(group("cart").get("suspendedProcesses").toString()).isEqualTo("[\"AlarmNotification\"]");
        assertThat(group("cart-spot").get("suspendedProcesses").toString()).isEqualTo("[\"AlarmNotification\"]");
        assertThat(getJson("/services/cart").get("frozen").asBoolean()).isTrue();

        call(HttpMethod.PUT, "/services", "{\"name\":\"cart\",\"maxSize\":5,\"frozen\":false}");

        assertThat(group("cart").get("suspendedProcesses")).isEmpty();
        assertThat(group("cart-spot").get("suspendedProcesses")).isEmpty();
    }

    @Test
    void deregisterEmptiesSpotsThenDisablesGroups() throws Exception {
        call(HttpMethod.POST, "/bootstrap/register/old/old-spot", null);

        // Deregister answers at once and does its work later, so the test waits until the service
        // is gone. It then checks that the spot max-size is 0 and that both groups are disabled.
        ResponseEntity<String> response = call(HttpMethod.DELETE, "/services/old", null);

        assertThat(response.getBody()).isEqualTo("Deregister submitted for service: old");
        await("the service is gone", () -> rest.getForObject("/services/old", String.class) == null);
        assertThat(tag("old-spot", "cw:spotty:max-size")).isEqualTo("0");
        assertThat(tag("old", "cw:spotty:enabled")).isEqualTo("false");
        assertThat(tag("old-spot", "cw:spotty:enabled")).isEqualTo("false");
    }

    @Test
    void logListsActionsBesideScalingActivities() throws Exception {
        call(HttpMethod.POST, "/bootstrap/register/blog/blog-spot", null);
        call(HttpMethod.PUT, "/services", "{\"name\":\"blog\",\"maxSize\":2,\"frozen\":true}");
        // Today's date in ISO form, for example 2024-05-01, is used in the from/to filters below;
        // the default time zone applies.
        String today = LocalDate.now().toString();

        List<String> all = entries("/log/blog");
        List<String> actions = entries("/log/blog?source=actionLog&from=" + today + "&to=" + today);

        // The two action-log entries come first, FREEZE before MAX_SIZE_UPDATE, and one AWS
        // scaling activity per group follows in any order.
        assertThat(all.subList(0, 2)).containsExactly("actionLog FREEZE", "actionLog MAX_SIZE_UPDATE");
        assertThat(all).containsExactlyInAnyOrder("actionLog FREEZE", "actionLog MAX_SIZE_UPDATE", "awsSpot AWS", "awsOnDemand AWS");
        assertThat(actions).containsExactly("actionLog FREEZE", "actionLog MAX_SIZE_UPDATE");
        // A window that ends yesterday or starts tomorrow excludes every entry, from both the
        // action log and the scaling activities.
        assertThat(entries("/log/blog?to=" + LocalDate.now().minusDays(1))).isEmpty();
        assertThat(entries("/log/blog?from=" + LocalDate.now().plusDays(1))).isEmpty();
        // The source filter drops shop's AWS entries, and no action-log entry belongs to shop.
        assertThat(entries("/log/shop?source=actionLog")).isEmpty();
    }

    @Test
    void logReadsEveryPageOfBothSources() throws Exception {
        call(HttpMethod.POST, "/bootstrap/register/press/press-spot", null);
        // Each line carries a 9000-character description, so 130 lines come to about 1.2 MB. The
        // listing therefore has to read past the first 1 MB page to return all 130.
        String entry = "{\"service\":\"press\",\"createdAt\":\"" + Instant.now() + "\",\"action\":{\"type\":\"FREEZE\","
                + "\"description\":\"" + "x".repeat(9000) + "\",\"reason\":\"130 of these fill more than one 1 MB page\"}}\n";
        // Appended straight to the log file the stub was started with, beside the entries the
        // program writes.
        Files.write(AwsStub.ACTION_LOG, entry.repeat(130).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

        assertThat(entries("/log/press?source=actionLog")).hasSize(130);
        // Even with to=2020-01-01, press's on-demand source still yields exactly one AWS entry.
        assertThat(entries("/log/press?source=awsOnDemand&to=2020-01-01")).containsExactly("awsOnDemand AWS");
    }

    /**
     * Flattens each log entry to "source type", for example "actionLog FREEZE", so lists can be
     * compared directly.
     */
    private List<String> entries(String path) throws Exception {
        List<String> entries = new ArrayList<>();
        getJson(path).forEach(entry -> entries.add(entry.get("source").asText() + " " + entry.get("action").get("type").asText()));
        return entries;
    }
}
