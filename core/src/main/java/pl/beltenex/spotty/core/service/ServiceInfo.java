/*
 * Immutable description of a service, holding its group names, max size, frozen flag and nested
 * sub-services. AutoValue generates the class, and Jackson reads and writes it as JSON; on output,
 * null values and empty lists are left out.
 */
package pl.beltenex.spotty.core.service;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.auto.value.AutoValue;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

@AutoValue
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonDeserialize(builder = ServiceInfo.Builder.class)
public abstract class ServiceInfo {
    public abstract String name();
    @Nullable
    public abstract String onDemandGroup();
    @Nullable
    public abstract String spotGroup();
    @Nullable
    public abstract Integer maxSize();
    @Nullable
    public abstract Boolean frozen();
    public abstract List<ServiceInfo> subServices();

    /**
     * Defaults subServices to an empty list, so build succeeds when none are set, as with JSON
     * that omitted them.
     */
    public static Builder builder() {
        return new AutoValue_ServiceInfo.Builder().subServices(Collections.emptyList());
    }

    @AutoValue.Builder
    @JsonAutoDetect(setterVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonPOJOBuilder(withPrefix = "")
    public abstract static class Builder {
        /**
         * Jackson obtains its builders here, so deserialized values get the same default; with the
         * empty prefix, JSON fields map to builder methods named after the properties.
         */
        @JsonCreator
        private static Builder builder() {
            return ServiceInfo.builder();
        }

        public abstract Builder name(String name);
        public abstract Builder onDemandGroup(String onDemandGroup);
        public abstract Builder spotGroup(String spotGroup);
        public abstract Builder subServices(List<ServiceInfo> subServices);
        public abstract Builder maxSize(Integer maxSize);
        public abstract Builder frozen(Boolean frozen);

        public abstract ServiceInfo build();
    }
}
