/*
 * Keeps an in-memory map from auto scaling group name to the group's last fetched description.
 * Entries are filled on first lookup or on register, and a fixed-rate task on the shared
 * ScheduledTaskRegistrar refreshes them in bulk. The task starts after construction and is
 * cancelled when the bean is destroyed. Only names already in the map are refreshed. invalidate
 * drops a name, so the next lookup fetches it again.
 */
package pl.beltenex.spotty.core.aws;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.config.IntervalTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

import pl.beltenex.spotty.core.commons.AutoScalingDiscovery;
import pl.beltenex.spotty.core.commons.AwsAutoScalingGroup;

@Component
public class AutoScalingGroupsCache {

    private static final Logger log = LoggerFactory.getLogger(AutoScalingGroupsCache.class);

    /**
     * A concurrent map because the scheduler thread writes here while request threads read and
     * insert.
     */
    private final Map<String, AwsAutoScalingGroup> cachedGroups = new ConcurrentHashMap<>();
    private final AutoScalingDiscovery autoScalingDiscovery;
    private ScheduledTask scheduledTask;
    private final ScheduledTaskRegistrar taskRegistrar;
    private final long cacheRefreshInterval;

    public AutoScalingGroupsCache(AutoScalingDiscovery autoScalingDiscovery, ScheduledTaskRegistrar taskRegistrar, @Value("${spotty.auto.scaling.group.cache.refresh.interval}") long cacheRefreshInterval) {
        this.autoScalingDiscovery = autoScalingDiscovery;
        this.taskRegistrar = taskRegistrar;
        this.cacheRefreshInterval = cacheRefreshInterval;
    }

    @PostConstruct
    private void init() {
        if (scheduledTask == null) {
            // The interval is in milliseconds and the first run starts without delay. The null
            // check stops a repeated init from scheduling a second task.
            scheduledTask = taskRegistrar.scheduleFixedRateTask(new IntervalTask(this::reloadCache, cacheRefreshInterval));
        }
    }

    @PreDestroy
    private void stop() {
        if (scheduledTask != null) {
            scheduledTask.cancel();
            scheduledTask = null;
        }
    }

    public void invalidate(String groupName) {
        log.info("Invalidate cache for {} auto scaling group", groupName);
        cachedGroups.remove(groupName);
    }

    void reloadCache() {
        long start = System.currentTimeMillis();
        // The keys are copied before the remote call. Names inserted during the call wait for the
        // next round, and names missing from the response keep their old value because nothing is
        // removed here.
        ArrayList<String> groupNames = new ArrayList<>(cachedGroups.keySet());
        List<AwsAutoScalingGroup> groups = autoScalingDiscovery.getAutoScalingGroupsByNames(groupNames);
        groups.forEach(g -> cachedGroups.put(g.getAutoScalingGroupName(), g));
        long end = System.currentTimeMillis();
        log.info("Reloaded auto scaling groups cache in {} ms", end - start);
    }

    public AwsAutoScalingGroup autoScalingGroup(String groupName) {
        // The remote lookup runs only for a name that is missing. If it returns null, nothing is
        // stored and null is returned, so the next call tries again.
        return cachedGroups.computeIfAbsent(groupName, autoScalingDiscovery::getAutoScalingGroupByName);
    }

    public void register(String groupName) {
        // Unlike autoScalingGroup, this always fetches and overwrites, so it also refreshes an
        // existing entry.
        cachedGroups.put(groupName, autoScalingDiscovery.getAutoScalingGroupByName(groupName));
    }
}
