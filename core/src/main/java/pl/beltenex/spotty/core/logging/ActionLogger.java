/*
 * Records each action as one JSON line at info level through SLF4J. log stamps the action with the
 * service name and the current time from the injected Clock, and serializes the resulting Entry
 * with the shared ObjectMapper. Entry is the JSON shape that ActionLogRetriever and
 * ActivityHistoryRetriever read back or rebuild.
 */
package pl.beltenex.spotty.core.logging;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.auto.value.AutoValue;

import java.time.Clock;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ActionLogger {

    private static final Logger log = LoggerFactory.getLogger(ActionLogger.class);

    private final ObjectMapper objectMapper;
    /**
     * Injected so tests can fix the time stamped on entries.
     */
    private final Clock clock;

    public ActionLogger(ObjectMapper objectMapper, Clock clock) {
        this.objectMapper = objectMapper;
        this.clock = clock;
    }

    /**
     * A serialization failure is written as a warning and the action is dropped; no exception
     * reaches the caller.
     */
    public void log(String name, Action action) {

        Entry entry = Entry.create(name, Instant.now(clock), action);

        try {
            String jsonLog = objectMapper.writeValueAsString(entry);

            log.info("{}", jsonLog);
        } catch (JsonProcessingException e) {
            log.warn(e.getMessage(), e);
        }
    }

    /**
     * createdAt goes through the Utils serializer pair so writing and reading use the same text
     * form. Null fields are rejected in AutoValue_ActionLogger_Entry.
     */
    @AutoValue
    abstract static class Entry {

        abstract String service();

        @JsonSerialize(using = Utils.InstantToStringSerializer.class)
        @JsonDeserialize(using = Utils.InstantFromStringDeserializer.class)
        abstract Instant createdAt();

        abstract Action action();

        @JsonCreator
        static Entry create(
                @JsonProperty("service") String service,
                @JsonProperty("createdAt") Instant createdAt,
                @JsonProperty("action") Action action) {

            return new AutoValue_ActionLogger_Entry(service, createdAt, action);
        }
    }
}
