/*
 * Describes a group by its name plus the type and price of its instances, with JsonProperty names
 * fixing the JSON field names. Both factory methods pass straight to the concrete value classes,
 * which reject a null name, instance or type.
 */
package pl.beltenex.spotty.core.commons;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@AutoValue
public abstract class AwsSimpleAutoScalingGroup {

    @JsonProperty("name")
    public abstract String name();

    @JsonProperty("instance")
    public abstract Instance instance();

    public static AwsSimpleAutoScalingGroup create(String name, Instance instance) {
        return new AutoValue_AwsSimpleAutoScalingGroup(name, instance);
    }

    @AutoValue
    public abstract static class Instance {

        @JsonProperty("type")
        public abstract String type();

        @Nullable
        @JsonProperty("price")
        public abstract String price();

        public static Instance create(String type, String price) {
            return new AutoValue_AwsSimpleAutoScalingGroup_Instance(type, price);
        }
    }
}
