/*
 * Maps textual spot request status codes to enum constants and sorts out which of them mean an
 * instance was or is being interrupted. fromStatusCode scans the constants for the first one whose
 * code matches exactly, and falls back to UNKNOWN. isInstanceInterrupted passes its input through
 * that lookup and checks the result against a fixed set of termination-related constants.
 */
package pl.beltenex.spotty.core.model;

import java.util.Arrays;
import java.util.EnumSet;

public enum SpotRequestStatus {
    /**
     * Fallback for any code that matches no constant. Matching is case-sensitive, so "unknown" and
     * "Unknown" both end up here.
     */
    UNKNOWN("Unknown"),
    PENDING_EVALUATION("pending-evaluation"),
    BAD_PARAMETERS("bad-parameters"),
    CAPACITY_NOT_AVAILABLE("capacity-not-available"),
    CAPACITY_OVERSUBSCRIBED("capacity-oversubscribed"),
    PRICE_TOO_LOW("price-too-low"),
    NOT_SCHEDULED_YET("not-scheduled-yet"),
    LAUNCH_GROUP_CONSTRAINT("launch-group-constraint"),
    AZ_GROUP_CONSTRAINT("az-group-constraint"),
    PLACEMENT_GROUP_CONSTRAINT("placement-group-constraint"),
    CONSTRAINT_NOT_FULFILLABLE("constraint-not-fulfillable"),
    SCHEDULE_EXPIRED("schedule-expired"),
    CANCELED_BEFORE_FULFILLMENT("canceled-before-fulfillment"),
    SYSTEM_ERROR("system-error"),

    PENDING_FULFILLMENT("pending-fulfillment"),
    FULFILLED("fulfilled"),

    REQUEST_CANCELED_AND_INSTANCE_RUNNING("request-canceled-and-instance-running"),
    MARKED_FOR_TERMINATION("marked-for-termination"),


    INSTANCE_TERMINATED_BY_PRICE("instance-terminated-by-price"),
    INSTANCE_TERMINATED_BY_USER("instance-terminated-by-user"),
    /**
     * Lookups go by code and not by constant name, and this code differs from the name
     * ("no-capacity").
     */
    INSTANCE_TERMINATED_BY_CAPACITY("instance-terminated-no-capacity"),
    INSTANCE_TERMINATED_CAPACITY_OVERSUBSCRIBED("instance-terminated-capacity-oversubscribed"),
    INSTANCE_TERMINATED_LAUNCH_GROUP_CONSTRAINT("instance-terminated-launch-group-constraint");

    /**
     * REQUEST_CANCELED_AND_INSTANCE_RUNNING is left out, so a cancelled request whose instance
     * still runs does not count as interrupted.
     */
    private static final EnumSet<SpotRequestStatus> INTERRUPTED_STATUS =
            EnumSet.of(
                    MARKED_FOR_TERMINATION,
                    INSTANCE_TERMINATED_BY_PRICE,
                    INSTANCE_TERMINATED_BY_USER,
                    INSTANCE_TERMINATED_BY_CAPACITY,
                    INSTANCE_TERMINATED_CAPACITY_OVERSUBSCRIBED,
                    INSTANCE_TERMINATED_LAUNCH_GROUP_CONSTRAINT
            );

    private final String code;

    SpotRequestStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Null or unrecognised input resolves to UNKNOWN, which is not in the set, so the result is
     * false.
     */
    public static boolean isInstanceInterrupted(String status) {
        return INTERRUPTED_STATUS.contains(fromStatusCode(status));
    }

    /**
     * Scans every constant linearly on each call. For example, "price-too-low" yields
     * PRICE_TOO_LOW and "Price-Too-Low" yields UNKNOWN.
     */
    public static SpotRequestStatus fromStatusCode(String statusCode) {
        return Arrays.stream(SpotRequestStatus.values())
                .filter(status -> status.code.equals(statusCode))
                .findFirst()
                .orElse(SpotRequestStatus.UNKNOWN);
    }
}
