/*
 * Starts the Spring Boot application with scheduling enabled and the core module's configuration
 * imported. It also loads git.properties from the classpath when that file exists.
 */
package pl.beltenex.spotty.app;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.scheduling.annotation.EnableScheduling;

import pl.beltenex.spotty.core.CoreConfiguration;

/**
 * A missing git.properties does not stop startup, because ignoreResourceNotFound skips the file.
 */
@SpringBootApplication
@EnableScheduling
@Import({ CoreConfiguration.class })
@PropertySource(value = "classpath:/git.properties", ignoreResourceNotFound = true)
public class SpottyApplication {

    public static void main(String[] args) {
        SpringApplication.run(SpottyApplication.class, args);
    }

}
