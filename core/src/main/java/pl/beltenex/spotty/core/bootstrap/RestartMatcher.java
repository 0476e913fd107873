/*
 * Turns a dotted service name and its list of Auto Scaling groups into what RestartBootstrap
 * registers. That is the last name segment with its on-demand and spot group names, plus
 * parent/child links between adjacent segments.
 */
package pl.beltenex.spotty.core.bootstrap;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

import pl.beltenex.spotty.core.model.AutoScalingGroup;

@Component
class RestartMatcher {

    private static final String NAMESPACE_SPLIT_REGEX = "\\.";

    /**
     * Needs at least two groups and reads only the first two. If the first is spot it fills the
     * spot slot and the second the on-demand slot; otherwise the first is taken as on-demand. For
     * "a.b.c" the registered name is "c".
     */
    SingleService getSingleServiceToRegister(String service, List<AutoScalingGroup> groups) {
        String[] parts = tokenizeName(service);
        String name = parts[parts.length - 1];


        AutoScalingGroup first = groups.get(0);
        AutoScalingGroup second = groups.get(1);
        if (first.isSpot()) {
            return SingleService.create(name, second.name(), first.name());
        } else {
            return SingleService.create(name, first.name(), second.name());
        }
    }

    /**
     * For "a.b.c" the loop yields (b,c) then (a,b), innermost link first. A name without dots
     * yields an empty list.
     */
    List<Relationship> getRelationships(String service) {
        String[] parts = tokenizeName(service);
        if(parts.length < 2) {
            return Collections.emptyList();
        }

        ImmutableList.Builder<Relationship> builder = ImmutableList.builder();
        for(int i = parts.length - 2; i >= 0; i--) {
            builder.add(Relationship.create(parts[i], parts[i + 1]));
        }
        return builder.build();
    }

    private String[] tokenizeName(String service) {
        return service.split(NAMESPACE_SPLIT_REGEX);
    }

    @AutoValue
    abstract static class SingleService {

        abstract String name();

        abstract String onDemand();

        abstract String spot();

        public static SingleService create(String name, String onDemand, String spot) {
            return new AutoValue_RestartMatcher_SingleService(name, onDemand, spot);
        }

    }

    @AutoValue
    abstract static class Relationship {

        abstract String parent();

        abstract String child();

        public static Relationship create(String parent, String child) {
            return new AutoValue_RestartMatcher_Relationship(parent, child);
        }

    }

}
