/*
 * Remembers on-demand instance ids for a limited time and persists them to a file so they survive
 * a restart. Entries expire a fixed number of minutes after being written, measured with the given
 * ticker. The id set is read back from the file after construction and rewritten to the file every
 * minute.
 */
package pl.beltenex.spotty.core.service;

import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

public class ProcessedOnDemandsCache {
    private static final Logger log = LoggerFactory.getLogger(ProcessedOnDemandsCache.class);
    private static final String DELIMITER = ",";
    private static final long MINUTES_IN_HOUR = 60;

    private final Cache<String, Boolean> cache;
    private final Path cacheFilePath;

    public ProcessedOnDemandsCache(Ticker ticker, int closeToFullHour, Path cacheFilePath) {
        // Lifetime is 61 minus closeToFullHour minutes; e.g. a closeToFullHour of 5 gives 56
        // minutes.
        cache = CacheBuilder.newBuilder()
                .ticker(ticker)
                .expireAfterWrite(MINUTES_IN_HOUR - closeToFullHour + 1, TimeUnit.MINUTES)
                .build();
        this.cacheFilePath = cacheFilePath;
    }

    @PostConstruct
    void readCacheFromFile() {
        try {
            if (!cacheFilePath.toFile().exists()) {
                log.warn("Cache file {} does not exists", cacheFilePath);
                return;
            }
            String cacheContent = new String(Files.readAllBytes(cacheFilePath));
            // Ids are comma-separated in the file; each id read gets a fresh write time, so its
            // lifetime restarts on load.
            Arrays.stream(cacheContent.split(DELIMITER))
                    .forEach(id -> cache.put(id, Boolean.TRUE));
            log.info("Read cache from file: {}", cacheFilePath);
        } catch (IOException e) {
            log.warn(String.format("Unable to read cache from file: %s", cacheFilePath), e);
        }
    }

    void put(String instanceId) {
        cache.put(instanceId, Boolean.TRUE);
    }

    boolean contains(String instanceId) {
        return getIds().contains(instanceId);
    }

    /**
     * The first dump runs 30 seconds after start and then every minute; each dump overwrites the
     * whole file with the ids held in the cache at that moment.
     */
    @Scheduled(initialDelay = 30_000, fixedRate = 60_000)
    void dumpCacheToFile() {
        try {
            Files.write(cacheFilePath, idsToWrite());
            log.info("Dumped cache to file: {}", cacheFilePath);
        } catch (IOException e) {
            log.error("Unable to dump cache to file", e);
        }
    }

    private Set<String> getIds() {
        return cache.asMap().keySet();
    }

    private byte[] idsToWrite() {
        return getIds().stream()
                .collect(Collectors.joining(DELIMITER))
                .getBytes();
    }
}
