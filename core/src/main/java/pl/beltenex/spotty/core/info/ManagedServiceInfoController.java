/*
 * Serves REST endpoints under the "services" path that hand work to Services: list every service's
 * info, read one, replace one from the request body, and submit a deregistration.
 */
package pl.beltenex.spotty.core.info;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import pl.beltenex.spotty.core.service.ServiceInfo;
import pl.beltenex.spotty.core.service.Services;

@RestController
@RequestMapping("services")
public class ManagedServiceInfoController {

    private final Services services;

    public ManagedServiceInfoController(Services services) {
        this.services = services;
    }

    @GetMapping
    public List<ServiceInfo> readServices() {
        return services.getInfoForAll();
    }

    @GetMapping("/{service}")
    public ServiceInfo readService(@PathVariable String service) {
        // An unknown service name gives a null body instead of an error status.
        return services.getInfo(service).orElse(null);
    }

    @PutMapping
    public void updateService(@RequestBody ServiceInfo info) {
        services.update(info);
    }

    @DeleteMapping("/{service}")
    public String deleteService(@PathVariable String service) {
        // The reply text is built only after deregister returns; it states that the request was
        // submitted, not that the service is already gone.
        services.deregister(service);

        return String.format("Deregister submitted for service: %s", service);
    }
}
