/*
 * Static helpers around AWS data. They build spot markets from a group's zones, replace a null
 * list with an empty one, and find how far an instance is into its current hour.
 */
package pl.beltenex.spotty.core.utils;

import com.amazonaws.services.autoscaling.model.LaunchConfiguration;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;

import pl.beltenex.spotty.core.commons.AwsInstance;
import pl.beltenex.spotty.core.model.AutoScalingGroup;
import pl.beltenex.spotty.core.model.SpotMarket;
import pl.beltenex.spotty.core.model.SpotMarketGroup;

public final class Aws {

    /**
     * Every market built here uses this product description, whatever the group's instances run.
     */
    private static final String LINUX_PRODUCT_DESCRIPTION = "Linux/UNIX";

    private Aws() {
    }

    /**
     * One market per availability zone of the group, for the launch configuration's instance type.
     */
    public static SpotMarketGroup spotMarkets(AutoScalingGroup group, LaunchConfiguration launchConfiguration) {
        // Zones are mapped in stream order, one market each, all with the launch configuration's
        // instance type. A group with no zones gives an empty market group.
        return group.availabilityZones().stream()
                .map(zone -> new SpotMarket.Builder()
                        .withAvailabilityZone(zone)
                        .withInstanceType(launchConfiguration.getInstanceType())
                        .withProductDescription(LINUX_PRODUCT_DESCRIPTION)
                        .build())
                .collect(Collectibles.toMarketGroup());
    }

    public static <T> List<T> getOrEmpty(List<T> list) {
        // Returns the input list itself when it is not null. The empty list returned otherwise
        // cannot be modified.
        return list != null ? list : Collections.emptyList();
    }

    /**
     * Minutes since launch within the current hour: launched 125 minutes ago gives 5.
     */
    public static long minutesOfRunningHour(AwsInstance instance) {
        // toMinutes drops partial minutes, so 125 minutes 59 seconds also gives 5. A launch time
        // later than now gives a negative duration, and the remainder then is negative too.
        return Duration.between(instance.launchTime().toInstant(), Instant.now()).toMinutes() % 60;
    }
}
