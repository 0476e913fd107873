/*
 * Adds tags to EC2 resources through the injected client: tag sends one CreateTags request naming
 * a single resource ID and carrying all the given tags.
 */
package pl.beltenex.spotty.core.commons;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.Tag;

import java.util.List;

public class InstanceOperations {

    private final AmazonEC2 amazonEC2;

    public InstanceOperations(AmazonEC2 amazonEC2) {
        this.amazonEC2 = amazonEC2;
    }

    public void tag(String resourceId, List<Tag> tags) {
        CreateTagsRequest request = new CreateTagsRequest()
            .withResources(resourceId)
            .withTags(tags);

        amazonEC2.createTags(request);
    }

}
