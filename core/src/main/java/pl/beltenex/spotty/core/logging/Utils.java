/*
 * Holds helpers for the logging code: Jackson converters between Instant and ISO text, the
 * newest-first merge that combines log lists, and a day-boundary helper.
 */
package pl.beltenex.spotty.core.logging;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class Utils {
    private Utils() {}

    static final class InstantToStringSerializer extends JsonSerializer<Instant> {
        @Override
        public void serialize(Instant instant, JsonGenerator generator, SerializerProvider ignore) throws IOException {
            // Instant.toString gives ISO-8601 text in UTC with a trailing Z.
            generator.writeString(instant.toString());
        }
    }

    static final class InstantFromStringDeserializer extends JsonDeserializer<Instant> {
        @Override
        public Instant deserialize(JsonParser parser, DeserializationContext ignore) throws IOException {
            // The text must carry an offset or zone, as ZonedDateTime.parse requires; a bare local
            // date-time fails with DateTimeParseException.
            return ZonedDateTime.parse(parser.getText()).toInstant();
        }
    }

    static List<LogEntry> concatSortedByTime(List<LogEntry> first, List<LogEntry> second) {
        // Sorts by createdAt descending, so the newest entry comes first. The sort is stable, so
        // entries with equal timestamps keep those of first ahead of those of second. A null
        // createdAt throws NullPointerException.
        return Stream.concat(first.stream(), second.stream())
                .sorted(Comparator.comparing(LogEntry::entry, Comparator.comparing(ActionLogger.Entry::createdAt).reversed()))
                .collect(Collectors.toList());
    }

    static LocalDateTime atStartOfNextDay(LocalDate toDate) {
        // Turns an inclusive end date into an exclusive bound: a date D yields midnight at the
        // start of D plus one day, rolling over month and year ends.
        return toDate.plusDays(1).atStartOfDay();
    }
}
