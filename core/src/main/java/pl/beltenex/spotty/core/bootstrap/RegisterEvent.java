/*
 * Immutable event that SpottyBootstrap posts on its EventBus after registering an on-demand/spot
 * pair, carrying both group names and extra attributes.
 */
package pl.beltenex.spotty.core.bootstrap;

import com.google.auto.value.AutoValue;

import java.util.Map;

@AutoValue
public abstract class RegisterEvent {

    public abstract String onDemand();
    public abstract String spot();
    public abstract Map<String, String> other();

    public static RegisterEvent create(String onDemand, String spot, Map<String, String> other) {
        return new AutoValue_RegisterEvent(onDemand, spot, other);
    }

}
