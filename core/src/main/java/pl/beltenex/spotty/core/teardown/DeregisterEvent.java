package pl.beltenex.spotty.core.teardown;

import com.google.auto.value.AutoValue;

import java.util.List;

import pl.beltenex.spotty.core.model.AutoScalingGroup;

/**
 * Posted on the event bus once a service has stopped and left the registry.
 */
@AutoValue
public abstract class DeregisterEvent {

    public abstract List<AutoScalingGroup> onDemands();
    public abstract List<AutoScalingGroup> spots();

    public static DeregisterEvent create(List<AutoScalingGroup> onDemands, List<AutoScalingGroup> spots) {
        return new AutoValue_DeregisterEvent(onDemands, spots);
    }

}
