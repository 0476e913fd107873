/*
 * Serves the log of one service over HTTP by gathering up to three sources in parallel: the action
 * log and the on-demand and spot activity histories. Each source is a task on the injected
 * executor that returns an empty list unless the request names it. The three results are merged
 * pairwise into one list ordered newest first. The request thread blocks until every task has
 * finished.
 */
package pl.beltenex.spotty.core.logging;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static pl.beltenex.spotty.core.logging.ActivityHistoryRetriever.Type.ON_DEMAND;
import static pl.beltenex.spotty.core.logging.ActivityHistoryRetriever.Type.SPOT;
import static pl.beltenex.spotty.core.logging.LogEntry.ACTION_LOG;
import static pl.beltenex.spotty.core.logging.LogEntry.AWS_ON_DEMAND;
import static pl.beltenex.spotty.core.logging.LogEntry.AWS_SPOT;

@RestController
@RequestMapping("/log")
public class LogController {
    private final ActionLogRetriever actionLogRetriever;
    private final ActivityHistoryRetriever activityHistoryRetriever;
    private final ExecutorService logExecutor;

    public LogController(ActionLogRetriever actionLogRetriever,
                         ActivityHistoryRetriever activityHistoryRetriever,
                         ExecutorService logExecutor) {
        this.actionLogRetriever = actionLogRetriever;
        this.activityHistoryRetriever = activityHistoryRetriever;
        this.logExecutor = logExecutor;
    }

    /**
     * The .+ pattern keeps dots inside the service name instead of letting them be read as a path
     * suffix. Spring splits a comma-separated source value into the list, so the default selects
     * all three sources. The from and to values are passed through unchanged and may be null.
     */
    @GetMapping("/{serviceName:.+}")
    public List<LogEntry> fetch(
            @PathVariable String serviceName,
            @RequestParam(required = false, defaultValue = LogEntry.ALL) List<String> source,
            @RequestParam(required = false) String from,
            @RequestParam(required = false) String to) throws ExecutionException, InterruptedException {
        CompletableFuture<List<LogEntry>> actionLog =
                CompletableFuture.supplyAsync(() -> fetch(ACTION_LOG, source, () -> actionLogRetriever.fetch(serviceName, from, to)), logExecutor);
        CompletableFuture<List<LogEntry>> onDemandActivity =
                CompletableFuture.supplyAsync(() -> fetch(AWS_ON_DEMAND, source, () -> activityHistoryRetriever.activities(
                        serviceName, ON_DEMAND, from, to)), logExecutor);
        CompletableFuture<List<LogEntry>> spotActivity =
                CompletableFuture.supplyAsync(() -> fetch(AWS_SPOT, source, () -> activityHistoryRetriever.activities(
                        serviceName, SPOT, from, to)), logExecutor);

        // The action log is merged with the on-demand entries first, then that result with the
        // spot entries, and each merge re-sorts the whole list. If any task throws, get rethrows
        // it wrapped in ExecutionException.
        return actionLog
                .thenCombine(onDemandActivity, Utils::concatSortedByTime)
                .thenCombine(spotActivity, Utils::concatSortedByTime).get();
    }

    private List<LogEntry> fetch(String what,
                                 List<String> source,
                                 Supplier<List<LogEntry>> logSupplier) {
        // Matching is exact and case-sensitive, so an unknown or misspelled source name yields
        // nothing and the supplier is never called.
        if (source.contains(what)) {
            return logSupplier.get();
        } else {
            return Collections.emptyList();
        }
    }
}
