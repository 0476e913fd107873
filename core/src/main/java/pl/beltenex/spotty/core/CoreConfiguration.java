/*
 * Wires the core module's Spring context from core.properties. It builds AWS SDK clients for the
 * region in spotty.aws.region, and the discovery and operations helpers that sit on top of them.
 * It also supplies shared infrastructure: a UTC clock, a five-thread executor, a two-thread
 * scheduler behind a ScheduledTaskRegistrar, a JSON mapper, a CORS filter, an event bus and the
 * processed on-demand cache. The Auto Scaling, EC2 and CloudWatch clients share one
 * ClientConfiguration, so their retry count and extra header are set in one place. Each bean
 * method gets its dependencies by type through its parameters, so the order in which beans are
 * declared does not matter.
 */
package pl.beltenex.spotty.core;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.PredefinedClientConfigurations;
import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.AmazonAutoScalingClientBuilder;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClientBuilder;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.logs.AWSLogs;
import com.amazonaws.services.logs.AWSLogsClientBuilder;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import com.google.common.base.Ticker;
import com.google.common.eventbus.EventBus;

import java.net.URI;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.PropertySource;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;

import pl.beltenex.spotty.core.commons.AutoScalingDiscovery;
import pl.beltenex.spotty.core.commons.AutoScalingOperations;
import pl.beltenex.spotty.core.commons.Ec2Discovery;
import pl.beltenex.spotty.core.commons.Ec2PriceExtractor;
import pl.beltenex.spotty.core.commons.InstanceOperations;
import pl.beltenex.spotty.core.commons.LaunchConfigurationDiscovery;
import pl.beltenex.spotty.core.commons.LaunchConfigurationOperations;
import pl.beltenex.spotty.core.service.ProcessedOnDemandsCache;

@Configuration
@ComponentScan
@PropertySource("classpath:/core.properties")
public class CoreConfiguration {

    /**
     * Added as a custom header to requests from clients built with the shared ClientConfiguration.
     */
    private static final String USER_AGENT_HEADER_NAME = "User-Agent";
    private static final String USER_AGENT_HEADER_VALUE = "spotty";

    /**
     * The pool has five threads. On context close Spring calls shutdown, which lets queued tasks
     * finish but accepts no new ones.
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService logExecutor() {
        return Executors.newFixedThreadPool(5);
    }

    /**
     * Components take the time from this injectable UTC clock rather than reading the system clock
     * directly.
     */
    @Bean
    public Clock clock() {
        return Clock.systemUTC();
    }

    /**
     * Starts from the SDK's default client settings and overrides only the error retry count,
     * which is 7 unless aws.client.configuration.max.client.error.retries is set.
     */
    @Bean
    public ClientConfiguration amazonClientConfigurationProvider(@Value("${aws.client.configuration.max.client.error.retries:7}") int maxClientErrorRetries) {
        return PredefinedClientConfigurations.defaultConfig().withMaxErrorRetry(maxClientErrorRetries)
                .withHeader(USER_AGENT_HEADER_NAME, USER_AGENT_HEADER_VALUE);
    }

    @Bean
    public AWSLogs awsLogs(@Value("${spotty.aws.region}") String region) {
        return AWSLogsClientBuilder.standard().withRegion(region).build();
    }

    @Bean
    public AmazonAutoScaling amazonAutoScaling(@Value("${spotty.aws.region}") String region, ClientConfiguration clientConfiguration) {
        return AmazonAutoScalingClientBuilder.standard()
                .withRegion(region)
                .withClientConfiguration(clientConfiguration)
                .build();
    }

    @Bean
    public AmazonEC2 amazonEc2(@Value("${spotty.aws.region}") String region, ClientConfiguration clientConfiguration) {
        return AmazonEC2ClientBuilder.standard()
                .withRegion(region)
                .withClientConfiguration(clientConfiguration)
                .build();
    }

    @Bean
    public AmazonCloudWatch amazonCloudWatch(@Value("${spotty.aws.region}") String region, ClientConfiguration clientConfiguration) {
        return AmazonCloudWatchClientBuilder.standard()
                .withRegion(region)
                .withClientConfiguration(clientConfiguration)
                .build();
    }

    @Bean
    public Ec2Discovery ec2Discovery(AmazonEC2 amazonEC2, AmazonAutoScaling amazonAutoScaling) {
        return new Ec2Discovery(amazonEC2, amazonAutoScaling);
    }

    @Bean
    public InstanceOperations instanceOperations(AmazonEC2 amazonEC2) {
        return new InstanceOperations(amazonEC2);
    }

    /**
     * The Ec2PriceExtractor is created inline from spotty.aws.pricing.url, so it is not a bean and
     * cannot be injected anywhere else.
     */
    @Bean
    public AutoScalingDiscovery autoScalingDiscovery(AmazonAutoScaling amazonAutoScaling, Ec2Discovery ec2Discovery, @Value("${spotty.aws.region}") String region,
                                                     @Value("${spotty.aws.pricing.url}") String pricingUrl) {
        return new AutoScalingDiscovery(amazonAutoScaling, ec2Discovery, new Ec2PriceExtractor(pricingUrl), region);
    }
    
    @Bean
    public AutoScalingOperations autoScalingOperations(AutoScalingDiscovery autoScalingDiscovery, AmazonAutoScaling autoScaling, AmazonCloudWatch cloudWatch) {
        return new AutoScalingOperations(autoScalingDiscovery, autoScaling, cloudWatch);
    }

    @Bean
    public LaunchConfigurationOperations launchConfigurationOperations(LaunchConfigurationDiscovery launchConfigurationDiscovery, AmazonAutoScaling amazonAutoScaling) {
        return new LaunchConfigurationOperations(launchConfigurationDiscovery, amazonAutoScaling);
    }

    @Bean
    public LaunchConfigurationDiscovery launchConfigurationDiscovery(AmazonAutoScaling amazonAutoScaling) {
        return new LaunchConfigurationDiscovery(amazonAutoScaling);
    }

    /**
     * Giving the registrar a scheduler means scheduleFixedRateTask calls, such as the one in
     * AutoScalingGroupsCache, start their tasks on this scheduler's pool.
     */
    @Bean
    public ScheduledTaskRegistrar registrar(TaskScheduler scheduler) {
        ScheduledTaskRegistrar registrar = new ScheduledTaskRegistrar();
        registrar.setTaskScheduler(scheduler);
        return registrar;
    }

    /**
     * With two threads, two scheduled tasks can run at the same time; a third waits until a thread
     * is free.
     */
    @Bean
    public TaskScheduler scheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(2);
        return scheduler;
    }

    /**
     * Unknown JSON properties are ignored. Getters and setters are not auto-detected, so only
     * fields and creators are bound, and constructor parameter names act as property names.
     * java.time types are supported, and null fields are left out of the output.
     */
    @Bean
    @Primary
    public ObjectMapper objectMapper() {
        return new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .registerModule(new ParameterNamesModule(JsonCreator.Mode.PROPERTIES))
                .registerModule(new JavaTimeModule())
                .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.ANY)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * Allows cross-origin GET, POST, PUT and DELETE from any origin with any header on every path.
     * Credentials are not allowed, so browsers send no cookies with cross-origin calls.
     */
    @Bean
    public CorsFilter corsFilter() {
        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        CorsConfiguration config = new CorsConfiguration();
        config.setAllowCredentials(false);
        config.addAllowedOrigin("*");
        config.addAllowedHeader("*");
        config.addAllowedMethod("GET");
        config.addAllowedMethod("POST");
        config.addAllowedMethod("PUT");
        config.addAllowedMethod("DELETE");
        source.registerCorsConfiguration("/**", config);
        return new CorsFilter(source);
    }

    @Bean
    public ProcessedOnDemandsCache processedOnDemandsCache(@Value("${spotty.close.to.full.hour}") int closeToFullHour, @Value("${spotty.processed.ondemands.cache.file}") String cacheFilePath) {
        return new ProcessedOnDemandsCache(Ticker.systemTicker(), closeToFullHour, Paths.get(URI.create("file://" + cacheFilePath)));
    }

    /**
     * A plain Guava EventBus delivers each posted event to its subscribers on the thread that
     * posts it.
     */
    @Bean
    public EventBus eventBus() {
        return new EventBus();
    }


}
