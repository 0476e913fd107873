/*
 * Switches automatic registration on and checks that the start-up job registers services found in
 * states/restart.json. Two enabled pairs are expected to become services, shop and api.eu under
 * its parent api, while an enabled pair without the service-name tag must be skipped. The test
 * waits for the parent to appear, then pauses so that late or wrong registrations have time to
 * show before the exact check.
 */
package pl.beltenex.spotty.core.bootstrap;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import pl.beltenex.spotty.app.AwsStub;
import pl.beltenex.spotty.app.StubbedApplicationTest;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Re-registration on start: two enabled pairs, one with a dotted name, and an enabled pair that lacks
 * the service-name tag and so is left alone.
 */
class RestartJobTest extends StubbedApplicationTest {

    @BeforeAll
    static void stub() {
        AwsStub.start("states/restart.json");
    }

    @DynamicPropertySource
    static void autoRegister(DynamicPropertyRegistry registry) {
        // Properties from @DynamicPropertySource take precedence over the false value set in the
        // base class annotation.
        registry.add("spotty.service.auto.register", () -> "true");
    }

    @Test
    void enabledGroupsAreRegisteredAgainOnStart() throws Exception {
        // api can only appear once the dotted service api.eu has been registered under it.
        await("the dotted service is under its parent", () -> names().contains("api"));
        // The three-second pause spans several one-second scans, so the exact check below would
        // also catch the untagged pair if it were registered.
        Thread.sleep(3000);

        assertThat(names()).containsExactlyInAnyOrder("shop", "api");
        JsonNode shop = getJson("/services/shop");
        assertThat(shop.get("onDemandGroup").asText()).isEqualTo("shop");
        assertThat(shop.get("spotGroup").asText()).isEqualTo("shop-spot");
        assertThat(shop.get("maxSize").asInt()).isEqualTo(2);
        // The sub-service keeps its dotted name, and the tag on its spot group carries that same
        // name.
        JsonNode eu = getJson("/services/api").get("subServices").get(0);
        assertThat(eu.get("name").asText()).isEqualTo("api.eu");
        assertThat(eu.get("onDemandGroup").asText()).isEqualTo("api-eu");
        assertThat(tag("api-eu-spot", "cw:spotty-nm:service-name")).isEqualTo("api.eu");
    }

    /**
     * Wraps the checked exception so that names can be called inside the BooleanSupplier given to
     * await.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        try {
            getJson("/services").forEach(service -> names.add(service.get("name").asText()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return names;
    }
}
