package pl.beltenex.spotty.core.utils;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class Futures {

    private Futures() {
    }

    /**
     * The future's result, or a TimeoutException once the duration passes.
     */
    public static <T> CompletableFuture<T> completeWithin(CompletableFuture<T> future, Duration duration) {
        return future.orTimeout(duration.toMillis(), TimeUnit.MILLISECONDS);
    }
}
