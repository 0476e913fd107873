/*
 * Reads back one service's action log entries from a CloudWatch Logs group. A request is built
 * with a JSON filter on the service field and optional day bounds in UTC. Every page of results is
 * gathered, and each message is parsed as an ActionLogger.Entry. Messages that fail to parse are
 * skipped with a warning, and the rest are wrapped as action-log LogEntry values.
 */
package pl.beltenex.spotty.core.logging;

import com.amazonaws.services.logs.AWSLogs;
import com.amazonaws.services.logs.model.FilterLogEventsRequest;
import com.amazonaws.services.logs.model.FilterLogEventsResult;
import com.amazonaws.services.logs.model.FilteredLogEvent;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ActionLogRetriever {

    private static final Logger log = LoggerFactory.getLogger(ActionLogRetriever.class);

    private final String logGroup;
    private final AWSLogs awsLogs;
    private final ObjectMapper objectMapper;

    public ActionLogRetriever(
            @Value("${spotty.logging.action.loggroup}") String logGroup,
            AWSLogs awsLogs,
            ObjectMapper objectMapper) {

        this.logGroup = logGroup;
        this.awsLogs = awsLogs;
        this.objectMapper = objectMapper;
    }

    /**
     * from and to are optional ISO dates (yyyy-MM-dd); a null or empty one leaves that side of the
     * time range unset. The service name is placed inside the filter pattern text as given.
     */
    List<LogEntry> fetch(String serviceName, String from, String to) {

        FilterLogEventsRequest request = new FilterLogEventsRequest()
                .withLogGroupName(logGroup)
                .withFilterPattern("{ $.service = \"" + serviceName + "\" }")
                .withStartTime(date(from, LocalDate::atStartOfDay))
                .withEndTime(date(to, Utils::atStartOfNextDay));

        // Every page is read: the same request goes again with each next token until none comes.
        List<FilteredLogEvent> events = new ArrayList<>();
        do {
            FilterLogEventsResult result = awsLogs.filterLogEvents(request);
            events.addAll(result.getEvents());
            // Copying the token back into the same request makes the next call fetch the following
            // page; the loop stops after the first page that returns no token.
            request.setNextToken(result.getNextToken());
        } while (request.getNextToken() != null);

        // Message order is the order in which the pages returned the events.
        return events
                .stream()
                .map(FilteredLogEvent::getMessage)
                .map(this::readMessage)
                .filter(Objects::nonNull)
                .map(LogEntry::actionLog)
                .collect(Collectors.toList());
    }

    /**
     * Returns null instead of throwing when a message is not an Entry in JSON, so one bad line
     * never fails the whole fetch.
     */
    private ActionLogger.Entry readMessage(String message) {
        try {
            return objectMapper.readValue(message, ActionLogger.Entry.class);
        } catch (IOException e) {
            log.warn("Unable to deserialize log message", e);
        }

        return null;
    }

    /**
     * The date is read as a UTC calendar day and the adjusted time becomes epoch milliseconds. A
     * malformed date throws DateTimeParseException, and an empty string gives null so the bound is
     * left out of the request.
     */
    private Long date(String dateString, Function<LocalDate, LocalDateTime> dateAdjuster) {

        if (StringUtils.isEmpty(dateString)) {
            return null;
        }

        LocalDate date = LocalDate.parse(dateString, DateTimeFormatter.ISO_LOCAL_DATE);
        ZonedDateTime utcDateTime = ZonedDateTime.of(dateAdjuster.apply(date), ZoneOffset.UTC.normalized());

        return Instant.from(utcDateTime).toEpochMilli();
    }
}
