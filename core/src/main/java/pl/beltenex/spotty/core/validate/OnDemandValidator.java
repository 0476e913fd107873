/*
 * Rejects an on-demand group name that the services component already lists among its on-demand
 * group names, yielding one error, otherwise an empty list.
 */
package pl.beltenex.spotty.core.validate;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

import pl.beltenex.spotty.core.service.Services;
import pl.beltenex.spotty.core.utils.Errors;

@Component
public class OnDemandValidator implements Validator<String> {

    private final Services services;

    public OnDemandValidator(Services services) {
        this.services = services;
    }

    @Override
    public List<Errors> validate(String group) {
        // Membership is decided by the list's contains, so the name must match exactly.
        return services.getOnDemandGroupNames().contains(group) ? Collections.singletonList(Errors.ONDEMAND_GROUP_ALREADY_EXISTS)
                : Collections.<Errors>emptyList();
    }
}
