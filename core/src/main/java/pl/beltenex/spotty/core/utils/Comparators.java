/*
 * Comparators for ordering instances.
 */
package pl.beltenex.spotty.core.utils;

import java.util.Comparator;

import pl.beltenex.spotty.core.commons.AwsInstance;

public final class Comparators {

    private Comparators() {
    }

    public static Comparator<AwsInstance> minuteOfHour() {
        // Reads the clock on every comparison, so two sorts a minute apart can order the same
        // instances differently.
        return Comparator.comparingLong(Aws::minutesOfRunningHour);
    }

    public static Comparator<AwsInstance> instanceState() {
        // Instances with a null state sort after all others.
        return Comparator.comparing(AwsInstance::state, Comparator.nullsLast(Comparator.naturalOrder()));
    }
}
