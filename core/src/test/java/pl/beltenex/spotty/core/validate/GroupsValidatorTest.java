/*
 * Tests that GroupsValidator takes only one on-demand group and one spot group. Each test feeds
 * groups that carry only group-type tags and expects exactly one error in return.
 */
package pl.beltenex.spotty.core.validate;

import com.amazonaws.services.autoscaling.model.Tag;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import pl.beltenex.spotty.core.commons.AwsAutoScalingGroup;
import pl.beltenex.spotty.core.model.AutoScalingGroup;
import pl.beltenex.spotty.core.utils.Errors;

import static org.assertj.core.api.Assertions.assertThat;

class GroupsValidatorTest {

    private final GroupsValidator validator = new GroupsValidator();

    @Test
    void needsExactlyTwoGroups() {
        // One group gives only TOO_FEW; its tag is not looked at as well.
        assertThat(validator.validate(List.of(group("on-demand")))).containsExactly(Errors.TOO_FEW_GROUPS_FOR_SERVICE);
        // Three groups give only TOO_MANY, even though two of them are spot.
        assertThat(validator.validate(List.of(group("on-demand"), group("spot"), group("spot"))))
                .containsExactly(Errors.TOO_MANY_GROUPS_FOR_SERVICE);
    }

    @Test
    void acceptsOneOnDemandAndOneSpotGroup() {
        // The spot group comes first, so group order does not matter.
        assertThat(validator.validate(List.of(group("spot"), group("on-demand")))).isEmpty();
    }

    @Test
    void refusesPairsOfOneKindOrWithoutKind() {
        assertThat(validator.validate(List.of(group("on-demand"), group("on-demand"))))
                .containsExactly(Errors.TWO_ONDEMAND_GROUPS_FOR_SERVICE);
        assertThat(validator.validate(List.of(group("spot"), group("spot")))).containsExactly(Errors.TWO_SPOT_GROUPS_FOR_SERVICE);
        // A group with no type tag cannot be recognised.
        assertThat(validator.validate(List.of(group("spot"), group()))).containsExactly(Errors.UNABLE_TO_RECOGNIZE_GROUPS);
        // A group carrying two type tags, "on-demand" and "reserved", also counts as unrecognised,
        // not as on-demand.
        assertThat(validator.validate(List.of(group("spot"), group("on-demand", "reserved"))))
                .containsExactly(Errors.UNABLE_TO_RECOGNIZE_GROUPS);
    }

    private static AutoScalingGroup group(String... types) {
        // Builds one group-type tag per argument, so group() has no tags at all and group("a",
        // "b") has two.
        return AutoScalingGroup.create(new AwsAutoScalingGroup.Builder()
                .withTags(Arrays.stream(types).map(type -> new Tag().withKey("cw:spotty:group-type").withValue(type))
                        .collect(Collectors.toList()))
                .build());
    }
}
