/*
 * Calls AwsOperationsFacade directly against states/operations.json. The stub restarts on that
 * file for this class, so changes made by other classes do not carry over. The tests cover moving
 * desired capacity between two groups within their bounds, increase and decrease limits, the
 * migration-suspension window and its tags, and deleting a group with its instances and a launch
 * configuration.
 */
package pl.beltenex.spotty.core.service;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.beltenex.spotty.app.AwsStub;
import pl.beltenex.spotty.app.StubbedApplicationTest;
import pl.beltenex.spotty.core.model.GroupSizes;
import pl.beltenex.spotty.core.model.ServiceLocator;

import static org.assertj.core.api.Assertions.assertThat;

class AwsOperationsFacadeTest extends StubbedApplicationTest {

    @Autowired
    private AwsOperationsFacade facade;

    @BeforeAll
    static void stub() {
        AwsStub.start("states/operations.json");
    }

    @Test
    void movesTheLargestPossibleDifferenceAndNothingWhenNoneFits() {
        // A move of 3 leaves dec at 3 and inc at 4. A second move of 1 is expected to change
        // neither group, since no amount fits any more.
        facade.resizeCapacityOfGroups("dec", "inc", 3);

        assertThat(desired("dec")).isEqualTo(3);
        assertThat(desired("inc")).isEqualTo(4);

        facade.resizeCapacityOfGroups("dec", "inc", 1);

        assertThat(desired("dec")).isEqualTo(3);
        assertThat(desired("inc")).isEqualTo(4);
    }

    @Test
    void increaseStopsAtMaxAndDecreaseAtMin() {
        // Increasing cap-spot is refused and returns false.
        assertThat(facade.increaseCapacityOfGroup(facade.autoScalingGroup("cap-spot"), GroupSizes.with(1, 3, 2))).isFalse();
        ServiceLocator locator = ServiceLocator.create("cap", "cap", "cap-spot");
        // With desired at 2, a decrease of 2 is refused and leaves 2, while a decrease of 1
        // succeeds and leaves 1.
        assertThat(facade.decreaseCapacityOfGroup(locator, 2)).isFalse();
        assertThat(desired("cap-spot")).isEqualTo(2);

        assertThat(facade.decreaseCapacityOfGroup(locator, 1)).isTrue();
        assertThat(desired("cap-spot")).isEqualTo(1);
    }

    @Test
    void suspensionLastsForTheWindowAndClearsMigrationTags() {
        // Sets the tag first so the test can see that suspension removes it.
        facade.createOrUpdateTag("src", "cw:spotty:expected-health-spot-count", "2");

        facade.suspendOnDemandsMigrationToSpots(facade.autoScalingGroup("src"));

        // The till tag is a UTC local date-time between 59 and 60 minutes ahead. Suspending also
        // resets decrease-on-demand-size-by to "0" and drops the expected-health tag.
        LocalDateTime till = LocalDateTime.parse(tag("src", "cw:spotty:suspended-migration-to-spots-till"));
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        assertThat(till).isBetween(now.plusMinutes(59), now.plusMinutes(60));
        assertThat(facade.isMigrationSuspended(facade.autoScalingGroup("src"))).isTrue();
        assertThat(tag("src", "cw:spotty:decrease-on-demand-size-by")).isEqualTo("0");
        assertThat(tag("src", "cw:spotty:expected-health-spot-count")).isNull();

        // Moving the till tag one minute into the past ends the suspension.
        facade.createOrUpdateTag("src", "cw:spotty:suspended-migration-to-spots-till", now.minusMinutes(1).toString());
        assertThat(facade.isMigrationSuspended(facade.autoScalingGroup("src"))).isFalse();
    }

    @Test
    void deletesGroupWithItsInstancesAndLaunchConfiguration() {
        List<String> instances = new ArrayList<>();
        // Collects the instance ids before deletion, because the group, and with it this list, is
        // gone afterwards.
        group("gone").get("instances").forEach(instance -> instances.add(instance.asText()));

        facade.deleteAutoScalingGroup("gone");
        facade.deleteLaunchConfiguration("old-lc");

        assertThat(group("gone")).isNull();
        AwsStub.state().get("instances").forEach(instance -> {
            if (instances.contains(instance.get("id").asText())) {
                assertThat(instance.get("state").asText()).isEqualTo("terminated");
            }
        });
        // Guards the loop above: it must have checked exactly two instances.
        assertThat(instances).hasSize(2);
        assertThat(AwsStub.state().get("launchConfigurations").findValuesAsText("name")).doesNotContain("old-lc");
    }

    /**
     * Reads desired from the stub; this fails if the group does not exist.
     */
    private static int desired(String group) {
        return group(group).get("desired").asInt();
    }
}
