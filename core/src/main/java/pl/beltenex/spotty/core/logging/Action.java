/*
 * Immutable record of one logged action, with a type, a description and a reason. create is both
 * the factory and the constructor Jackson uses to read JSON with those three fields, and its null
 * checks sit in AutoValue_Action.
 */
package pl.beltenex.spotty.core.logging;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class Action {

    abstract ActionType type();

    abstract String description();

    abstract String reason();

    @JsonCreator
    public static Action create(@JsonProperty("type") ActionType type,
                                @JsonProperty("description") String description,
                                @JsonProperty("reason") String reason) {
        return new AutoValue_Action(type, description, reason);
    }
}
