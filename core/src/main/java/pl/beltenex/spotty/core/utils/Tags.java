package pl.beltenex.spotty.core.utils;

import com.amazonaws.services.autoscaling.model.Tag;

/**
 * Tags that mark the kind of a group, its missing service name and a handled spot instance.
 */
public final class Tags {

    public static final Tag ONDEMAND_GROUP_TYPE_TAG = new Tag().withKey("cw:spotty:group-type").withValue("on-demand");

    public static final Tag SPOT_GROUP_TYPE_TAG = new Tag().withKey("cw:spotty:group-type").withValue("spot");

    public static final Tag EMPTY_AUTOSCALING_TAG = new Tag().withKey("cw:spotty-nm:service-name").withValue("");

    public static final com.amazonaws.services.ec2.model.Tag SPOT_REQUEST_PROCESSED =
            new com.amazonaws.services.ec2.model.Tag("cw:spotty:spot-request-processed", Boolean.TRUE.toString());

    private Tags() {
    }
}
