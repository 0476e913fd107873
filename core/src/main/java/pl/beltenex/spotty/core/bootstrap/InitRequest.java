/*
 * Immutable body of the init endpoint, built by Jackson through the AutoValue factory from the
 * kebab-case keys service-name, spot-price, max-size and other.
 */
package pl.beltenex.spotty.core.bootstrap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.math.BigDecimal;
import java.util.Map;

@AutoValue
public abstract class InitRequest {

    public abstract String serviceName();

    public abstract BigDecimal spotPrice();

    public abstract int maxSize();

    public abstract Map<String, String> other();

    /**
     * AutoValue's generated constructor rejects null for the three reference properties, so a body
     * missing service-name, spot-price or other fails to deserialize.
     */
    @JsonCreator
    public static InitRequest create(@JsonProperty("service-name") String serviceName,
                                     @JsonProperty("spot-price") BigDecimal spotPrice,
                                     @JsonProperty("max-size") int maxSize,
                                     @JsonProperty("other") Map<String, String> other) {
        return new AutoValue_InitRequest(serviceName, spotPrice, maxSize, other);
    }

}
