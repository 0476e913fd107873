/*
 * Checks that the groups of one service form exactly one spot group and one on-demand group,
 * returning at most one error describing what is wrong. validate handles the count, then
 * validateTwoGroups pools the group-type tags of both groups by tag value and decides from which
 * values appear and how often. An empty result means the pair is accepted.
 */
package pl.beltenex.spotty.core.validate;

import com.amazonaws.services.autoscaling.model.Tag;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import pl.beltenex.spotty.core.model.AutoScalingGroup;
import pl.beltenex.spotty.core.utils.Aws;
import pl.beltenex.spotty.core.utils.Errors;
import pl.beltenex.spotty.core.utils.Filters;
import pl.beltenex.spotty.core.utils.Tags;

@Component
public class GroupsValidator implements Validator<List<AutoScalingGroup>> {

    @Override
    public List<Errors> validate(List<AutoScalingGroup> groups) {
        // Each branch below adds at most one error, so the built list holds zero or one entry.
        ImmutableList.Builder<Errors> errors = ImmutableList.<Errors>builder();
        if (Iterables.size(groups) > 2) {
            errors.add(Errors.TOO_MANY_GROUPS_FOR_SERVICE);
        } else if (Iterables.size(groups) < 2) {
            errors.add(Errors.TOO_FEW_GROUPS_FOR_SERVICE);
        } else {
            validateTwoGroups(groups, errors);
        }
        return errors.build();
    }

    /**
     * Counts tags, not groups: one group carrying two on-demand type tags is judged the same as
     * two on-demand groups.
     */
    private void validateTwoGroups(List<AutoScalingGroup> groups, ImmutableList.Builder<Errors> errors) {
        Map<String, List<Tag>> tags = groupByTypes(groups);
        List<Tag> spotTypeGroups = Aws.getOrEmpty(tags.get(Tags.SPOT_GROUP_TYPE_TAG.getValue()));
        List<Tag> onDemandTypeGroups = Aws.getOrEmpty(tags.get(Tags.ONDEMAND_GROUP_TYPE_TAG.getValue()));
        // Both types present is the accepted case unless a third type value also appears, e.g.
        // keys spot, ondemand and one other give three keys and an error.
        if (tags.containsKey(Tags.SPOT_GROUP_TYPE_TAG.getValue())
            && tags.containsKey(Tags.ONDEMAND_GROUP_TYPE_TAG.getValue())) {
            if (tags.size() > 2) {
                errors.add(Errors.UNABLE_TO_RECOGNIZE_GROUPS);
            }
        } else if (Iterables.size(onDemandTypeGroups) == 2) {
            errors.add(Errors.TWO_ONDEMAND_GROUPS_FOR_SERVICE);
        } else if (Iterables.size(spotTypeGroups) == 2) {
            errors.add(Errors.TWO_SPOT_GROUPS_FOR_SERVICE);
        } else {
            errors.add(Errors.UNABLE_TO_RECOGNIZE_GROUPS);
        }
    }

    /**
     * Keys are tag values, so same-valued tags from different groups land in one list.
     */
    private Map<String, List<Tag>> groupByTypes(List<AutoScalingGroup> groups) {
        return groups.stream()
            .flatMap(group -> group.tags().stream())
            .filter(Filters.isGroupType())
            .collect(Collectors.groupingBy(Tag::getValue));
    }
}
