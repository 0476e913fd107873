/*
 * Looks up an Auto Scaling launch configuration by name with one describe call. When nothing
 * matches, a warning is logged and null is returned, so callers must handle null.
 */
package pl.beltenex.spotty.core.commons;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.DescribeLaunchConfigurationsRequest;
import com.amazonaws.services.autoscaling.model.DescribeLaunchConfigurationsResult;
import com.amazonaws.services.autoscaling.model.LaunchConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchConfigurationDiscovery {

    private static final Logger log = LoggerFactory.getLogger(LaunchConfigurationDiscovery.class);

    private final AmazonAutoScaling amazonAutoScaling;

    public LaunchConfigurationDiscovery(AmazonAutoScaling amazonAutoScaling) {
        this.amazonAutoScaling = amazonAutoScaling;
    }

    public LaunchConfiguration getLaunchConfiguration(String name) {
        DescribeLaunchConfigurationsRequest request = new DescribeLaunchConfigurationsRequest()
            .withLaunchConfigurationNames(name);

        DescribeLaunchConfigurationsResult result = amazonAutoScaling.describeLaunchConfigurations(request);

        if (result.getLaunchConfigurations().isEmpty()) {
            log.warn("Could not find launch configuration named {}", name);
            return null;
        }

        // Only the first element is returned, even if the result holds several configurations.
        return result.getLaunchConfigurations().get(0);
    }

}
