/*
 * Base class for integration tests that run the whole Spring Boot program on a random port.
 * Automatic registration is switched off, and the on-demand, spot and price checks run every
 * second. Each subclass starts the AWS stub in a static @BeforeAll, which runs before the context
 * is built, so the stub's system properties already exist when beans read them. @DirtiesContext
 * discards the context after each class, so the next class builds a fresh one against its
 * restarted stub. The helpers send JSON requests, read JSON replies, read groups and tags from the
 * stub, and poll conditions.
 */
package pl.beltenex.spotty.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.annotation.DirtiesContext;

import static org.assertj.core.api.Assertions.fail;

/**
 * The whole program on a random port, against the AWS stand-in that each subclass starts in a
 * static @BeforeAll on its own state; scheduled scans run every second.
 */
@SpringBootTest(classes = SpottyApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spotty.service.auto.register=false",
        "spotty.check.interval.ondemand=1000",
        "spotty.check.interval.spot=1000",
        "spotty.check.interval.price=1000",
        "spotty.check.cron.update-max-size=* * * * * *"
})
@DirtiesContext
public abstract class StubbedApplicationTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Autowired
    protected TestRestTemplate rest;

    // The body may be null for POST and DELETE calls without content. TestRestTemplate returns
    // error responses instead of throwing, so callers can check 400 statuses and their bodies.
    protected ResponseEntity<String> call(HttpMethod method, String path, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange(path, method, new HttpEntity<>(json, headers), String.class);
    }

    protected JsonNode getJson(String path) throws Exception {
        return MAPPER.readTree(rest.getForObject(path, String.class));
    }

    // Returns null for an unknown group, but callers such as tag do not guard against that.
    protected static JsonNode group(String name) {
        return AwsStub.group(name);
    }

    // A missing tag gives null, which tests use to check that a tag was removed.
    protected static String tag(String group, String key) {
        JsonNode value = group(group).get("tags").get(key);
        return value != null ? value.asText() : null;
    }

    // Polls every 200 ms for up to 30 seconds; fail throws an error, which ends the loop.
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("Timed out waiting until " + what);
            }
            Thread.sleep(200);
        }
    }
}
