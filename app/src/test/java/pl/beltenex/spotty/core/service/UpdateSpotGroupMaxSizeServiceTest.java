/*
 * Tests that service.update resizes a spot group and its on-demand partner, using AWS state that a
 * stub loads from a JSON file before any test runs. Each test hands the service a pair of groups
 * taken from the facade. It then reads min, desired and max back from the stubbed records. The
 * first test also shows that a second pass over a group that already fits changes nothing.
 */
package pl.beltenex.spotty.core.service;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.beltenex.spotty.app.AwsStub;
import pl.beltenex.spotty.app.StubbedApplicationTest;

import static org.assertj.core.api.Assertions.assertThat;

class UpdateSpotGroupMaxSizeServiceTest extends StubbedApplicationTest {

    @Autowired
    private UpdateSpotGroupMaxSizeService service;

    @Autowired
    private AwsOperationsFacade facade;

    @BeforeAll
    static void stub() {
        // Runs once for the whole class, since the method is static and marked BeforeAll, so every
        // test sees the same starting state.
        AwsStub.start("states/operations.json");
    }

    @Test
    void raisesMaxInOneStepThenLeavesAMatchingGroupAlone() {
        update("p1");
        // After one pass, p1-spot reads min 0, desired 1, max 4.
        assertThat(sizes("p1-spot")).containsExactly(0, 1, 4);

        // Counts the group's activities before the second pass, so the test can check that the
        // pass starts no new activity.
        int activities = group("p1-spot").get("activities").size();
        update("p1");
        // Sizes and activity count stay the same, so a group that already matches is left as it
        // is.
        assertThat(sizes("p1-spot")).containsExactly(0, 1, 4);
        assertThat(group("p1-spot").get("activities").size()).isEqualTo(activities);
    }

    @Test
    void lowersOnlyMaxWhenDesiredFits() {
        update("p2");

        // The spot max drops to 2 while desired stays 1, and the on-demand group p2 keeps 1, 1, 5.
        assertThat(sizes("p2-spot")).containsExactly(0, 1, 2);
        assertThat(sizes("p2")).containsExactly(1, 1, 5);
    }

    @Test
    void removesOneSpotAPassAndAddsAnOnDemandWhereThereIsRoom() {
        update("p3");
        update("p4");

        // Both spot groups end at 0, 2, 2 after a single pass each.
        assertThat(sizes("p3-spot")).containsExactly(0, 2, 2);
        assertThat(sizes("p3")).containsExactly(1, 2, 5);
        assertThat(sizes("p4-spot")).containsExactly(0, 2, 2);
        // p3's on-demand desired of 2 sits below its max of 5, while p4's desired of 2 equals its
        // max of 2.
        assertThat(sizes("p4")).containsExactly(1, 2, 2);
    }

    private void update(String onDemand) {
        // The spot partner is found by adding "-spot" to the on-demand name, so "p1" pairs with
        // "p1-spot".
        service.update(facade.autoScalingGroup(onDemand), facade.autoScalingGroup(onDemand + "-spot"));
    }

    private static List<Integer> sizes(String name) {
        // Order is min, desired, max, which every containsExactly in this class relies on.
        return List.of(group(name).get("min").asInt(), group(name).get("desired").asInt(), group(name).get("max").asInt());
    }
}
