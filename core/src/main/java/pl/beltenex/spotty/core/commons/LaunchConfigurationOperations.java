/*
 * Creates and deletes Auto Scaling launch configurations through the AWS client. copy looks up a
 * source configuration by name, merges it field by field with a template in which every set value
 * wins, sends a create request and then reads the new configuration back by the name it was
 * created under. User data is decoded from Base64 on both sides before the merge and the chosen
 * text is encoded again. So a template's user data must be given in the same Base64 form the
 * source holds. Deletion sends one request and logs only once the client call returns without
 * throwing.
 */
package pl.beltenex.spotty.core.commons;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.CreateLaunchConfigurationRequest;
import com.amazonaws.services.autoscaling.model.DeleteLaunchConfigurationRequest;
import com.amazonaws.services.autoscaling.model.LaunchConfiguration;

import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own beyond the discovery component and the Auto Scaling client it is
 * given.
 */
public class LaunchConfigurationOperations {

    private static final Logger log = LoggerFactory.getLogger(LaunchConfigurationOperations.class);

    private final LaunchConfigurationDiscovery configurationDiscovery;

    private final AmazonAutoScaling amazonAutoScaling;

    public LaunchConfigurationOperations(LaunchConfigurationDiscovery configurationDiscovery,
                                         AmazonAutoScaling amazonAutoScaling) {
        this.configurationDiscovery = configurationDiscovery;
        this.amazonAutoScaling = amazonAutoScaling;
    }

    /**
     * The source must exist under the given name, and its values fill every field the template
     * leaves unset. An unset template name makes the request reuse the source's name.
     */
    public LaunchConfiguration copy(String sourceLaunchConfigurationName,
                                    LaunchConfiguration newLaunchConfigurationTemplate) {

        LaunchConfiguration sourceLaunchConfiguration = configurationDiscovery.getLaunchConfiguration(
                sourceLaunchConfigurationName);

        return createLaunchConfiguration(sourceLaunchConfiguration, newLaunchConfigurationTemplate);
    }

    public void deleteLaunchConfiguration(String launchConfigurationName) {

        DeleteLaunchConfigurationRequest request = new DeleteLaunchConfigurationRequest()
                .withLaunchConfigurationName(launchConfigurationName);

        // Any exception from the client propagates, so the info line below is written only after a
        // successful call.
        amazonAutoScaling.deleteLaunchConfiguration(request);

        log.info("Launch configuration <{}> deleted!", request.getLaunchConfigurationName());
    }

    private LaunchConfiguration createLaunchConfiguration(
            LaunchConfiguration sourceLaunchConfiguration, LaunchConfiguration templateLaunchConfiguration) {

        CreateLaunchConfigurationRequest request = prepareCreateLaunchConfigurationRequest(sourceLaunchConfiguration,
                templateLaunchConfiguration);

        return createLaunchConfiguration(request);
    }

    /**
     * The returned value is fetched again through discovery rather than built from the request, so
     * it holds the configuration as AWS reports it after creation.
     */
    private LaunchConfiguration createLaunchConfiguration(CreateLaunchConfigurationRequest request) {
        amazonAutoScaling.createLaunchConfiguration(request);

        log.info("Launch configuration <{}> created!", request.getLaunchConfigurationName());

        return configurationDiscovery.getLaunchConfiguration(request.getLaunchConfigurationName());
    }

    /**
     * Example: a template with instance type m4.large and no spot price, over a source with
     * m3.medium and spot price 0.05, yields m4.large and 0.05. Security groups use the non-empty
     * rule, so an empty template list also falls back to the source's groups.
     */
    private CreateLaunchConfigurationRequest prepareCreateLaunchConfigurationRequest(
            LaunchConfiguration sourceLaunchConfiguration, LaunchConfiguration newLaunchConfigurationTemplate) {

        // Block device mappings are always copied from the source; the template's mappings are
        // never read.
        return new CreateLaunchConfigurationRequest()
                .withLaunchConfigurationName(overrideIfNotNull(newLaunchConfigurationTemplate,
                        sourceLaunchConfiguration, LaunchConfiguration::getLaunchConfigurationName))
                .withImageId(overrideIfNotNull(newLaunchConfigurationTemplate, sourceLaunchConfiguration,
                        LaunchConfiguration::getImageId))
                .withIamInstanceProfile(overrideIfNotNull(newLaunchConfigurationTemplate, sourceLaunchConfiguration,
                        LaunchConfiguration::getIamInstanceProfile))
                .withKeyName(overrideIfNotNull(newLaunchConfigurationTemplate, sourceLaunchConfiguration,
                        LaunchConfiguration::getKeyName))
                .withInstanceType(overrideIfNotNull(newLaunchConfigurationTemplate, sourceLaunchConfiguration,
                        LaunchConfiguration::getInstanceType))
                .withSpotPrice(overrideIfNotNull(newLaunchConfigurationTemplate, sourceLaunchConfiguration,
                        LaunchConfiguration::getSpotPrice))
                .withSecurityGroups(overrideIfNotEmpty(newLaunchConfigurationTemplate, sourceLaunchConfiguration,
                        LaunchConfiguration::getSecurityGroups))
                .withUserData(encodeUserData(overrideIfNotNull(newLaunchConfigurationTemplate, sourceLaunchConfiguration,
                        launchConfiguration -> decodeUserData(launchConfiguration.getUserData()))))
                .withAssociatePublicIpAddress(overrideIfNotNull(newLaunchConfigurationTemplate, sourceLaunchConfiguration,
                        LaunchConfiguration::getAssociatePublicIpAddress))
                .withInstanceMonitoring(overrideIfNotNull(newLaunchConfigurationTemplate, sourceLaunchConfiguration,
                        LaunchConfiguration::getInstanceMonitoring))
                .withBlockDeviceMappings(sourceLaunchConfiguration.getBlockDeviceMappings());
    }

    /**
     * The template is read first and the source only when the template value is null. If both are
     * null the result is null. A Boolean false in the template counts as set and wins.
     */
    private static <S, T> T overrideIfNotNull(S template, S source, Function<S, T> attribute) {

        T override = attribute.apply(template);
        return override != null ? override : attribute.apply(source);
    }

    /**
     * A null or empty template list counts as unset. If the template list is empty and the source
     * list is null, the result is null.
     */
    private static <S, T> List<T> overrideIfNotEmpty(S template, S source, Function<S, List<T>> attribute) {

        List<T> override = attribute.apply(template);
        return override != null && !override.isEmpty() ? override : attribute.apply(source);
    }

    /**
     * A null input stays null. The decoder throws IllegalArgumentException on text that is not
     * valid Base64, and bytes are turned into text with the platform default charset.
     */
    private String decodeUserData(String encoded) {

        if (encoded == null) {
            return null;
        }

        return new String(Base64.getDecoder().decode(encoded.getBytes()));
    }

    /**
     * Inverse of decodeUserData, also using the platform default charset, so a round trip returns
     * the original text.
     */
    private String encodeUserData(String userData) {

        if (userData == null) {
            return null;
        }

        return new String(Base64.getEncoder().encode(userData.getBytes()));
    }
}
