/*
 * Immutable min, desired and max sizes of a group, built only through its builder, with methods
 * that return adjusted copies. Neither the builder nor the adjusting methods check the ordering,
 * so valid must be called separately. Jackson reads it from an object with min, desired and max
 * keys through the same builder.
 */
package pl.beltenex.spotty.core.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.auto.value.AutoValue;

@AutoValue
@JsonDeserialize(builder = GroupSizes.Builder.class)
public abstract class GroupSizes {
    public abstract int min();
    public abstract int desired();
    public abstract int max();

    public boolean valid() {
        // True when min <= desired <= max, with equal values allowed; for example, 1,3,5 is valid
        // and 1,6,5 is not.
        return min() <= desired() && desired() <= max();
    }

    public static Builder builder() {
        return new AutoValue_GroupSizes.Builder();
    }

    public static GroupSizes with(int min, int desired, int max) {
        return GroupSizes.builder()
                .min(min)
                .desired(desired)
                .max(max)
                .build();
    }

    abstract Builder toBuilder();

    /**
     * Each adjuster copies through toBuilder and changes one field. The receiver is unchanged, and
     * the result may be invalid, as when decreaseDesired on 2,2,5 gives 2,1,5.
     */
    public GroupSizes increaseDesired() {
        return toBuilder()
                .desired(desired() + 1)
                .build();
    }

    /**
     * A negative difference lowers desired, and the int sum wraps on overflow.
     */
    public GroupSizes increaseDesiredBy(int difference) {
        return toBuilder()
                .desired(desired() + difference)
                .build();
    }

    public GroupSizes decreaseDesired() {
        return toBuilder()
                .desired(desired() - 1)
                .build();
    }

    public GroupSizes decreaseDesiredBy(int difference) {
        return toBuilder()
                .desired(desired() - difference)
                .build();
    }

    public GroupSizes decreaseMax() {
        return toBuilder()
                .max(max() - 1)
                .build();
    }

    public GroupSizes withMin(int min) {
        return this.toBuilder()
                .min(min)
                .build();
    }

    public GroupSizes withMax(int max) {
        return this.toBuilder()
                .max(max)
                .build();
    }

    /**
     * Moves min to the current desired, whether that raises or lowers it: 1,3,5 becomes 3,3,5.
     */
    public GroupSizes freeze() {
        return toBuilder()
                .min(desired())
                .build();
    }

    @AutoValue.Builder
    @JsonAutoDetect
    @JsonPOJOBuilder(withPrefix = "")
    public static abstract class Builder {
        /**
         * Gives Jackson its builder instance. With an empty withPrefix, JSON keys map straight to
         * the min, desired and max methods, and a missing key makes build throw
         * IllegalStateException.
         */
        @JsonCreator
        private static Builder builder() {
            return GroupSizes.builder();
        }

        public abstract Builder min(int min);
        public abstract Builder desired(int desired);
        public abstract Builder max(int max);
        public abstract GroupSizes build();
    }
}
