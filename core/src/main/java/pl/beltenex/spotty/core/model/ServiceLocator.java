/*
 * Names a service together with its on-demand and spot group names; create rejects any null part
 * with NullPointerException.
 */
package pl.beltenex.spotty.core.model;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class ServiceLocator {
    public abstract String name();
    public abstract String onDemandGroup();
    public abstract String spotGroup();

    public static ServiceLocator create(String name, String onDemandGroup, String spotGroup) {
        return new AutoValue_ServiceLocator(name, onDemandGroup, spotGroup);
    }
}
