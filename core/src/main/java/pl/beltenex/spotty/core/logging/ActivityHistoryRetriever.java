/*
 * Turns the Auto Scaling activity history of one service's on-demand or spot group into LogEntry
 * values. The service is looked up through Services, and a name that is not found gives an empty
 * list without calling AWS. Every page of activities is read, only those that end strictly inside
 * the requested window are kept, and each becomes an Entry with type AWS that carries the
 * activity's description and cause. The Entry is then wrapped by the LogEntry factory for the
 * chosen group.
 */
package pl.beltenex.spotty.core.logging;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.Activity;
import com.amazonaws.services.autoscaling.model.DescribeScalingActivitiesRequest;
import com.amazonaws.services.autoscaling.model.DescribeScalingActivitiesResult;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import pl.beltenex.spotty.core.service.ServiceInfo;
import pl.beltenex.spotty.core.service.Services;

@Service
public class ActivityHistoryRetriever {

    private final AmazonAutoScaling autoScaling;
    private final Services services;

    public ActivityHistoryRetriever(AmazonAutoScaling autoScaling, Services services) {
        this.autoScaling = autoScaling;
        this.services = services;
    }

    /**
     * A missing from bound becomes Instant.EPOCH and a missing to bound becomes Instant.MAX, so an
     * empty date leaves that side of the window open.
     */
    List<LogEntry> activities(String serviceName, Type type, String from, String to) {

        Optional<ServiceInfo> service = services.getInfo(serviceName);
        return service.map(s -> fetch(serviceName, s, type,
                instant(from, Instant.EPOCH, LocalDate::atStartOfDay),
                instant(to, Instant.MAX, Utils::atStartOfNextDay)))
                .orElse(Collections.emptyList());
    }

    /**
     * Any type other than ON_DEMAND, including null, reads the spot group.
     */
    private List<LogEntry> fetch(String name, ServiceInfo service, Type type, Instant from, Instant to) {

        if (type == Type.ON_DEMAND) {
            return fetchActivity(name, service.onDemandGroup(), from, to, LogEntry::awsOnDemand);
        } else {
            return fetchActivity(name, service.spotGroup(), from, to, LogEntry::awsSpot);
        }
    }

    private List<LogEntry> fetchActivity(String serviceName, String group,
                                         Instant from, Instant to,
                                         Function<ActionLogger.Entry, LogEntry> logCreator) {

        DescribeScalingActivitiesRequest request = new DescribeScalingActivitiesRequest()
                .withAutoScalingGroupName(group);

        // Every page is read, so activities older than the first page are found too.
        List<Activity> activities = new ArrayList<>();
        // Repeats the same request with each returned token and stops when a page returns none.
        do {
            DescribeScalingActivitiesResult result = autoScaling.describeScalingActivities(request);
            activities.addAll(result.getActivities());
            request.setNextToken(result.getNextToken());
        } while (request.getNextToken() != null);

        // Both comparisons are strict, so an activity ending exactly at from is dropped. One with
        // no end time maps to Instant.MAX, which is never before to, so it is always left out.
        return activities
                .stream()
                .filter(activity -> endTimeOf(activity).isAfter(from))
                .filter(activity -> endTimeOf(activity).isBefore(to))
                .map(activity -> ActionLogger.Entry.create(serviceName, endTimeOf(activity),
                        Action.create(ActionType.AWS, activity.getDescription(), activity.getCause())))
                .map(logCreator)
                .collect(Collectors.toList());
    }

    /**
     * Instant.MAX stands for "not ended" so the window filters can treat a missing end time like
     * any other value.
     */
    private Instant endTimeOf(Activity activity) {
        Date endTime = activity.getEndTime();
        return endTime != null ? endTime.toInstant() : Instant.MAX;
    }

    /**
     * Same UTC day conversion as in ActionLogRetriever, but it returns an Instant and uses the
     * caller's fallback for a null or empty date.
     */
    private Instant instant(String dateString, Instant orElse, Function<LocalDate, LocalDateTime> dateAdjuster) {

        if (StringUtils.isEmpty(dateString)) {
            return orElse;
        }

        LocalDate date = LocalDate.parse(dateString, DateTimeFormatter.ISO_LOCAL_DATE);
        ZonedDateTime utcDateTime = ZonedDateTime.of(dateAdjuster.apply(date), ZoneOffset.UTC.normalized());

        return Instant.from(utcDateTime);
    }

    /**
     * Picks which of the service's two Auto Scaling groups is read.
     */
    enum Type {
        ON_DEMAND,
        SPOT
    }
}
