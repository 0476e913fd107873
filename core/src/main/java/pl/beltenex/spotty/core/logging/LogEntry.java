/*
 * Tags an action-logger entry with the name of the source it came from, using one factory per
 * source name.
 */
package pl.beltenex.spotty.core.logging;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.google.auto.value.AutoValue;

@AutoValue
abstract class LogEntry {
    static final String ACTION_LOG = "actionLog";
    static final String AWS_ON_DEMAND = "awsOnDemand";
    static final String AWS_SPOT = "awsSpot";
    /**
     * Comma-joined list of every source name, used as the controller's default so that all sources
     * are fetched.
     */
    static final String ALL = ACTION_LOG + "," + AWS_ON_DEMAND + "," + AWS_SPOT;

    abstract String source();
    /**
     * Jackson writes the entry's own fields at the top level next to source, rather than under a
     * nested entry object.
     */
    @JsonUnwrapped
    abstract ActionLogger.Entry entry();

    private static LogEntry create(String source, ActionLogger.Entry entry) {
        return new AutoValue_LogEntry(source, entry);
    }

    static LogEntry actionLog(ActionLogger.Entry entry) {
        return create(ACTION_LOG, entry);
    }

    static LogEntry awsOnDemand(ActionLogger.Entry entry) {
        return create(AWS_ON_DEMAND, entry);
    }

    static LogEntry awsSpot(ActionLogger.Entry entry) {
        return create(AWS_SPOT, entry);
    }
}
