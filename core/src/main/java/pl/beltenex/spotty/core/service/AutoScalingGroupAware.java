/*
 * Gives access to an AutoScalingGroup through a single getter.
 */
package pl.beltenex.spotty.core.service;

import pl.beltenex.spotty.core.model.AutoScalingGroup;

public interface AutoScalingGroupAware {

    AutoScalingGroup getAutoScalingGroup();
}
