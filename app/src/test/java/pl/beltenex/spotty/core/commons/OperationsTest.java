/*
 * Calls the launch-configuration, auto-scaling and discovery beans directly against
 * states/operations.json, without going through REST. The copy tests check which values come from
 * the template passed in and which come from the source. The listing test checks that spot groups
 * are excluded and that on-demand groups carry their instance type and price.
 */
package pl.beltenex.spotty.core.commons;

import com.amazonaws.services.autoscaling.model.LaunchConfiguration;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.beltenex.spotty.app.AwsStub;
import pl.beltenex.spotty.app.StubbedApplicationTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * Copies of launch configurations and groups, and the on-demand group listing with prices.
 */
class OperationsTest extends StubbedApplicationTest {

    @Autowired
    private LaunchConfigurationOperations launchConfigurationOperations;

    @Autowired
    private AutoScalingOperations autoScalingOperations;

    @Autowired
    private AutoScalingDiscovery autoScalingDiscovery;

    @BeforeAll
    static void stub() {
        AwsStub.start("states/operations.json");
    }

    @Test
    void launchConfigurationCopyTakesTemplateValuesOverSource() {
        // The template sets name, type and spot price; the image, key, user data and monitoring
        // come from base-lc. The empty security-group list does not override the source, so the
        // copy keeps sg-1.
        LaunchConfiguration copy = launchConfigurationOperations.copy("base-lc", new LaunchConfiguration()
                .withLaunchConfigurationName("copy-lc")
                .withInstanceType("c5.xlarge")
                .withSpotPrice("0.2")
                .withSecurityGroups(Collections.emptyList()));

        assertThat(copy.getLaunchConfigurationName()).isEqualTo("copy-lc");
        assertThat(copy.getInstanceType()).isEqualTo("c5.xlarge");
        assertThat(copy.getSpotPrice()).isEqualTo("0.2");
        assertThat(copy.getImageId()).isEqualTo("ami-base");
        assertThat(copy.getKeyName()).isEqualTo("ops");
        assertThat(copy.getSecurityGroups()).containsExactly("sg-1");
        assertThat(copy.getUserData()).isEqualTo("ZWNobyBoaQ==");
        assertThat(copy.getInstanceMonitoring().getEnabled()).isTrue();
    }

    @Test
    void groupCopyKeepsZeroSizesAndFallsBackOnEmptyLists() {
        // Zero sizes are kept rather than treated as unset. The empty zone list falls back to the
        // source's zones, and the source's termination policy and tags are copied, with tags
        // pointed at src-copy.
        AwsAutoScalingGroup copy = autoScalingOperations.copy("src", new AwsAutoScalingGroup.Builder()
                .withAutoScalingGroupName("src-copy")
                .withLaunchConfigurationName("c5-lc")
                .withAvailabilityZones(Collections.emptyList())
                .withMinSize(0)
                .withDesiredCapacity(0)
                .withMaxSize(0)
                .build());

        assertThat(List.of(copy.getMinSize(), copy.getDesiredCapacity(), copy.getMaxSize())).containsExactly(0, 0, 0);
        assertThat(copy.getLaunchConfigurationName()).isEqualTo("c5-lc");
        assertThat(copy.getAvailabilityZones()).containsExactly("us-east-1a", "us-east-1b");
        assertThat(copy.getTerminationPolicies()).containsExactly("OldestInstance");
        assertThat(copy.getTags()).extracting("resourceId", "key", "value").containsExactly(
                tuple("src-copy", "team", "x"));
    }

    @Test
    void onDemandGroupsAreListedWithTheirOnDemandPrice() {
        Map<String, AwsSimpleAutoScalingGroup.Instance> groups = autoScalingDiscovery.getOnDemandAutoScalingGroups().stream()
                .collect(Collectors.toMap(AwsSimpleAutoScalingGroup::name, AwsSimpleAutoScalingGroup::instance));

        // Spot groups such as p1-spot and cap-spot must not appear in the on-demand listing.
        assertThat(groups).doesNotContainKeys("p1-spot", "cap-spot");
        assertThat(groups.get("src").type()).isEqualTo("m5.large");
        // Prices are compared as strings with ten decimal places, and a group without a known
        // price, tiny, gets null.
        assertThat(groups.get("src").price()).isEqualTo("0.0960000000");
        assertThat(groups.get("compute").price()).isEqualTo("0.1700000000");
        assertThat(groups.get("tiny").price()).isNull();
    }
}
