/*
 * Exposes POST endpoints under "bootstrap" that pass Spotty setup work to SpottyBootstrap:
 * creating a spot group for an on-demand group, registering an existing on-demand/spot pair,
 * copying scaling policies with alarms, and linking a child service under a parent. Only init
 * checks its input first, running ServiceValidator and OnDemandValidator and answering 400 when
 * either reports an error.
 */
package pl.beltenex.spotty.core.bootstrap;

import com.google.common.collect.ImmutableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import pl.beltenex.spotty.core.utils.Errors;
import pl.beltenex.spotty.core.validate.OnDemandValidator;
import pl.beltenex.spotty.core.validate.ServiceValidator;

@RestController
@RequestMapping("bootstrap")
public class BootstrapController {

    private static final Logger log = LoggerFactory.getLogger(BootstrapController.class);

    private final SpottyBootstrap bootstrap;

    private final ServiceValidator serviceValidator;

    private final OnDemandValidator onDemandValidator;

    public BootstrapController(SpottyBootstrap bootstrap, ServiceValidator serviceValidator, OnDemandValidator onDemandValidator) {
        this.bootstrap = bootstrap;
        this.serviceValidator = serviceValidator;
        this.onDemandValidator = onDemandValidator;
    }

    /**
     * The onDemand path segment names the existing on-demand Auto Scaling group. The JSON body
     * supplies the service name, spot bid price, max size and extra attributes, which are passed
     * on to SpottyBootstrap.init.
     */
    @PostMapping("/init/{onDemand}")
    public ResponseEntity<String> init(@PathVariable String onDemand, @RequestBody InitRequest initRequest)
    {
        String serviceName = initRequest.serviceName();
        log.info("Received init request for on-demand auto scaling group name: {}, with service name: {}, with spot bid price {}", onDemand, serviceName, initRequest.spotPrice());

        // Errors from both validators are gathered before deciding, so the log lists every problem
        // at once. The 400 body carries only the single message that Errors.firstOf picks.
        ImmutableList.Builder<Errors> builder = ImmutableList.builder();
        builder.addAll(serviceValidator.validate(serviceName))
                .addAll(onDemandValidator.validate(onDemand));

        ImmutableList<Errors> errors = builder
                .build();

        if( ! errors.isEmpty()) {
            log.error("Init request for group {} failed with errors {}", onDemand, String.join(",", Errors.allOf(errors)));

            return new ResponseEntity<>(Errors.firstOf(errors), HttpStatus.BAD_REQUEST);
        }

        // On success the body is the name of the spot group that SpottyBootstrap.init created.
        return new ResponseEntity<>(bootstrap.init(serviceName, onDemand, initRequest.spotPrice(), initRequest.maxSize(), initRequest.other()), HttpStatus.OK);
    }

    /**
     * No validation happens here, and SpottyBootstrap takes the service name from the spot group.
     * The void return gives an empty 200 unless registration throws.
     */
    @PostMapping("/register/{onDemand}/{spot}")
    public void register(@PathVariable String onDemand, @PathVariable String spot) {
        log.info("Received register request for autoscaling groups on-demand: {}, spot: {}", onDemand, spot);

        bootstrap.register(onDemand, spot);
    }

    @PostMapping("/copy-scaling-policies/{onDemandGroupName}/{spotGroupName}")
    public void copyScalingPoliciesWithAlarms(@PathVariable String onDemandGroupName, @PathVariable String spotGroupName) {
        log.info("Received copy scaling policies with alarms request for autoscaling groups on-demand: {}, spot: {}", onDemandGroupName, spotGroupName);

        bootstrap.copyScalingPoliciesWithAlarms(onDemandGroupName, spotGroupName);
    }

    /**
     * Answers 400 when SpottyBootstrap reports failure, which includes a child name with no
     * registered service, and 200 otherwise.
     */
    @PostMapping("/register-subservice/{parent}/{child}")
    public ResponseEntity registerSubService(@PathVariable String parent, @PathVariable String child) {
        log.info("Received register sub-service request for parent: {} and child: {}", parent, child);
        boolean succeeded = bootstrap.registerSubService(parent, child);
        return succeeded ? ResponseEntity.ok().build() : ResponseEntity.badRequest().build();
    }

}
