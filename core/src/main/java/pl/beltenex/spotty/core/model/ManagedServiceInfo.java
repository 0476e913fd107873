/*
 * Describes one managed service: its locator (the name plus the on-demand and spot group names), a
 * max size and a frozen flag. Jackson writes the locator's parts as flat name, onDemandGroup and
 * spotGroup fields beside maxSize and isFrozen. It reads the same shape back through the builder,
 * which assembles the locator. Identity rests on the service name alone.
 */
package pl.beltenex.spotty.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.Nullable;

@JsonDeserialize(builder = ManagedServiceInfo.Builder.class)
public class ManagedServiceInfo {
    /**
     * Hidden from JSON; its three parts are exposed through the getters below.
     */
    @JsonIgnore
    private final ServiceLocator locator;
    private final int maxSize;

    private final boolean frozen;

    private ManagedServiceInfo(ServiceLocator locator, int maxSize, boolean frozen) {
        this.locator = locator;
        this.maxSize = maxSize;
        this.frozen = frozen;
    }

    @JsonIgnore
    public ServiceLocator getLocator() {
        return locator;
    }

    @Nullable
    @JsonProperty("name")
    public String serviceName() {
        return locator.name();
    }

    @JsonProperty("onDemandGroup")
    public String onDemandGroup() {
        return locator.onDemandGroup();
    }

    @JsonProperty("spotGroup")
    public String spotGroup() {
        return locator.spotGroup();
    }

    @JsonProperty("maxSize")
    public int maxSize() {
        return maxSize;
    }

    @JsonProperty("isFrozen")
    public boolean isFrozen() {
        return frozen;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only the service name is compared, so two infos with the same name but different groups,
     * maxSize or frozen flag are equal and collide in sets and maps. hashCode follows the same
     * rule. A subclass instance is never equal to this class because of the getClass check.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ManagedServiceInfo that = (ManagedServiceInfo) o;
        return Objects.equal(this.locator.name(), that.serviceName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(locator.name());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("locator", locator)
                .add("maxSize", maxSize)
                .add("frozen", frozen)
                .toString();
    }

    /**
     * JSON keys map to the same-named methods; a missing maxSize stays 0 and a missing isFrozen
     * stays false.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        private String name;
        private String onDemandGroup;
        private String spotGroup;
        private int maxSize;
        private boolean frozen;

        @JsonProperty("name")
        public Builder name(String serviceName) {
            this.name = serviceName;
            return this;
        }

        @JsonProperty("onDemandGroup")
        public Builder onDemandGroup(String onDemandGroupName) {
            this.onDemandGroup = onDemandGroupName;
            return this;
        }

        @JsonProperty("spotGroup")
        public Builder spotGroup(String spotGroupName) {
            this.spotGroup = spotGroupName;
            return this;
        }

        @JsonProperty("maxSize")
        public Builder maxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        @JsonProperty("isFrozen")
        public Builder frozen(boolean frozen) {
            this.frozen = frozen;
            return this;
        }

        /**
         * ServiceLocator.create throws NullPointerException if name, onDemandGroup or spotGroup
         * was never set.
         */
        public ManagedServiceInfo build() {
            ServiceLocator locator = ServiceLocator.create(name, onDemandGroup, spotGroup);
            return new ManagedServiceInfo(locator, maxSize, frozen);
        }
    }
}
