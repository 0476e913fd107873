/*
 * Tests RestartMatcher's split of a dotted name. The last segment is registered as a service with
 * its groups, and each adjacent pair of segments becomes a link.
 */
package pl.beltenex.spotty.core.bootstrap;

import com.amazonaws.services.autoscaling.model.Tag;

import java.util.List;

import org.junit.jupiter.api.Test;

import pl.beltenex.spotty.core.commons.AwsAutoScalingGroup;
import pl.beltenex.spotty.core.model.AutoScalingGroup;

import static org.assertj.core.api.Assertions.assertThat;

class RestartMatcherTest {

    private final RestartMatcher matcher = new RestartMatcher();

    @Test
    void registersTheLastSegmentWithGroupsByKind() {
        // Only the last segment of "a.b.c", which is "c", is registered.
        RestartMatcher.SingleService service = matcher.getSingleServiceToRegister("a.b.c",
                List.of(group("c-spot", "spot"), group("c", "on-demand")));

        // The expected value pairs the name "c" with the on-demand group "c" and the spot group
        // "c-spot".
        assertThat(service).isEqualTo(RestartMatcher.SingleService.create("c", "c", "c-spot"));
        // Reversing the group order gives the same result, so the groups are told apart by their
        // type tag, not their position.
        assertThat(matcher.getSingleServiceToRegister("c", List.of(group("c", "on-demand"), group("c-spot", "spot"))))
                .isEqualTo(RestartMatcher.SingleService.create("c", "c", "c-spot"));
    }

    @Test
    void linksEachAdjacentPairFromTheDeepest() {
        // Links run from the deepest pair outward: first (b, c), then (a, b). A name with one
        // segment yields no links.
        assertThat(matcher.getRelationships("a.b.c")).containsExactly(
                RestartMatcher.Relationship.create("b", "c"), RestartMatcher.Relationship.create("a", "b"));
        assertThat(matcher.getRelationships("c")).isEmpty();
    }

    private static AutoScalingGroup group(String name, String type) {
        // The groups carry just a name and one group-type tag; every other field stays null.
        return AutoScalingGroup.create(new AwsAutoScalingGroup.Builder()
                .withAutoScalingGroupName(name)
                .withTags(List.of(new Tag().withKey("cw:spotty:group-type").withValue(type)))
                .build());
    }
}
