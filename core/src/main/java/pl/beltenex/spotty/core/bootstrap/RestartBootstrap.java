/*
 * At startup, when spotty.service.auto.register is true, rediscovers services from Auto Scaling
 * group tags and registers them again. A background chain finds groups tagged
 * cw:spotty:enabled=true and groups them by their cw:spotty-nm:service-name tag. It then validates
 * each group list and registers the pair plus the parent/child links that RestartMatcher derives
 * from the dotted name. If any stage throws, the whole chain is rescheduled after
 * spotty.restart.interval milliseconds.
 */
package pl.beltenex.spotty.core.bootstrap;

import com.amazonaws.services.autoscaling.model.Tag;
import com.google.common.base.Joiner;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

import pl.beltenex.spotty.core.commons.AutoScalingDiscovery;
import pl.beltenex.spotty.core.model.AutoScalingGroup;
import pl.beltenex.spotty.core.utils.Errors;
import pl.beltenex.spotty.core.validate.GroupsValidator;

@Component
public class RestartBootstrap {

    private static final Logger log = LoggerFactory.getLogger(RestartBootstrap.class);

    /**
     * Map key for groups without the service-name tag. These entries are filtered out, and so is a
     * service whose tag value is literally "invalid".
     */
    private static final String INVALID = "invalid";

    private final ScheduledTaskRegistrar taskRegistrar;

    private final AutoScalingDiscovery autoScalingDiscovery;

    private final SpottyBootstrap spottyBootstrap;

    private final GroupsValidator groupsValidator;

    private final boolean serviceAutoRegister;

    private final long retryRestartInterval;

    private final RestartMatcher restartMatcher;

    public RestartBootstrap(ScheduledTaskRegistrar taskRegistrar, AutoScalingDiscovery autoScalingDiscovery,
                            SpottyBootstrap spottyBootstrap, GroupsValidator groupsValidator,
                            @Value("${spotty.restart.interval}") long retryRestartInterval,
                            @Value("${spotty.service.auto.register}") boolean serviceAutoRegister,
                            RestartMatcher restartMatcher)
    {
        this.taskRegistrar = taskRegistrar;
        this.autoScalingDiscovery = autoScalingDiscovery;
        this.spottyBootstrap = spottyBootstrap;
        this.groupsValidator = groupsValidator;
        this.retryRestartInterval = retryRestartInterval;
        this.serviceAutoRegister = serviceAutoRegister;
        this.restartMatcher = restartMatcher;
    }

    /**
     * Runs once after construction and again on each scheduled retry. The chain starts through
     * CompletableFuture.supplyAsync, so this method returns before registration finishes.
     */
    @PostConstruct
    void enable() {
        if(serviceAutoRegister) {
            spottyEnabledGroups()
                    .thenApply(this::autoScalingGroupNames)
                    .thenApply(this::autoScalingGroupMappings)
                    .thenAccept(this::autoScalingGroupRegistration)
                    .exceptionally(this::retrySpottyRestart);
        }
    }

    /**
     * Validation errors only log a warning and skip the service. An exception from the validator
     * or from registerSubService escapes into the chain and triggers a full retry, whereas
     * register below catches its own failures.
     */
    private void matchAndRegister(Map.Entry<String, List<AutoScalingGroup>> entry) {
        String name = entry.getKey();
        List<AutoScalingGroup> groups = entry.getValue();

        List<Errors> errors = groupsValidator.validate(groups);
        if (!errors.isEmpty()) {
            log.warn(message(name, String.join(",", Errors.allOf(errors))));
        } else {
            // For the tag a.b.c this registers service c, then requests the links b to c and a to
            // b. A false result from registerSubService, as when the child is not registered, is
            // ignored.
            register(restartMatcher.getSingleServiceToRegister(name, groups));
            restartMatcher.getRelationships(name)
                    .forEach(rel -> spottyBootstrap.registerSubService(rel.parent(), rel.child()));
        }
    }

    /**
     * Catches every exception, so a pair that cannot be registered is logged as
     * UNABLE_TO_RECOGNIZE_GROUPS and the remaining services still register without a retry.
     */
    private void register(RestartMatcher.SingleService singleService) {
        try {
            spottyBootstrap.register(singleService.name(), singleService.onDemand(), singleService.spot());
        } catch (Exception e) {
            log.warn(message(singleService.name(), Errors.UNABLE_TO_RECOGNIZE_GROUPS.name()), e);
        }
    }

    private boolean isValidGroup(Map.Entry<String, List<AutoScalingGroup>> e) {
        return !e.getKey().equals(INVALID);
    }

    private CompletableFuture<List<Tag>> spottyEnabledGroups(){
        return CompletableFuture
                .supplyAsync(() -> autoScalingDiscovery.findTags("cw:spotty:enabled", Boolean.TRUE.toString()));
    }

    private List<String> autoScalingGroupNames(List<Tag> tags) {
        return tags
                .stream()
                .map(Tag::getResourceId)
                .collect(Collectors.toList());
    }

    /**
     * The on-demand and spot groups of one service share a tag value and so land in the same list.
     * The mapping is logged as service=[group names].
     */
    private Map<String, List<AutoScalingGroup>> autoScalingGroupMappings(List<String> groups) {
        Map<String, List<AutoScalingGroup>> mappings = autoScalingDiscovery.getAutoScalingGroupsByNames(groups)
                .stream()
                .map(AutoScalingGroup::create)
                .collect(Collectors.groupingBy(this::serviceNameTag));

        log.info("Groups to register on startup {}", Joiner.on(",").withKeyValueSeparator("=").join(entries(mappings)));
        return mappings;
    }

    private void autoScalingGroupRegistration(Map<String, List<AutoScalingGroup>> mappings) {
        mappings.entrySet()
                .stream()
                .filter(this::isValidGroup)
                .forEach(this::matchAndRegister);
    }

    /**
     * Returns null to fit CompletableFuture.exceptionally. The retry reruns enable, so everything
     * restarts from the tag lookup; the log truncates the interval to whole seconds, so 1500 ms
     * prints 1.
     */
    private Void retrySpottyRestart(Throwable th) {
        log.warn(String.format("Restart procedure failed, scheduling another try within %s sec", TimeUnit.MILLISECONDS.toSeconds(retryRestartInterval)), th);
        taskRegistrar.getScheduler()
                .schedule(
                        this::enable,
                        Date.from(Instant.now().plusMillis(retryRestartInterval)));

        return null;
    }

    private String serviceNameTag(AutoScalingGroup group) {
        return group.tagValue("cw:spotty-nm:service-name",
                () -> {
                    log.warn("Auto Scaling Group {} does not have expected tag {}", group.name(), "cw:spotty-nm:service-name");
                    return INVALID;
                });
    }

    private String message(String serviceName, String errors) {
        return String.format("Service %s skipped on startup due to errors %s", serviceName, errors);
    }

    /**
     * Used only for logging: replaces each group with its name so the joined mapping stays
     * readable.
     */
    private Map<String, List<String>> entries(Map<String, List<AutoScalingGroup>> mappings) {
        return mappings.entrySet()
                .stream()
                .collect(
                        Collectors.toMap(Map.Entry::getKey,
                                entry -> entry.getValue()
                                        .stream()
                                        .map(AutoScalingGroup::name)
                                        .collect(Collectors.toList())));

    }
}
