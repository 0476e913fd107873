/*
 * Rejects a service name for which the services component already returns info, yielding a single
 * already-exists error, and otherwise an empty list.
 */
package pl.beltenex.spotty.core.validate;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

import pl.beltenex.spotty.core.service.Services;
import pl.beltenex.spotty.core.utils.Errors;

@Component
public class ServiceValidator implements Validator<String> {

    private final Services services;

    public ServiceValidator(Services services) {
        this.services = services;
    }

    @Override
    public List<Errors> validate(String service) {
        // Any present info, whatever its content, counts as a clash; only an empty Optional
        // passes.
        return services.getInfo(service)
                .map(s -> Collections.singletonList(Errors.SERVICE_ALREADY_EXISTS))
                .orElse(Collections.<Errors>emptyList());
    }
}
