/*
 * Configures Spring MVC to serve static files from the classpath, forward the Swagger UI root to
 * its index page, and run the injected telemetry interceptor around handler calls. Spring calls
 * the three overridden callbacks while it builds the MVC setup. The constructor has already stored
 * the interceptor by then, so the field is set before addInterceptors reads it.
 */
package com.syratec.voiceAPIService.config;

import com.syratec.voiceAPIService.telemetry.TelemetryInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
@Import({ SwaggerConfig.class })
public class WebAppConfig implements WebMvcConfigurer {
	static Logger log = LoggerFactory.getLogger(WebAppConfig.class);

    private final TelemetryInterceptor telemetryInterceptor;

    public WebAppConfig(TelemetryInterceptor telemetryInterceptor) {
        this.telemetryInterceptor = telemetryInterceptor;
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // Any request path that matches the pattern is looked up under META-INF/resources on the
        // classpath.
        registry.addResourceHandler("**/**").addResourceLocations("classpath:/META-INF/resources/");
        log.debug("add resources handlers");
    }

    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
        registry.addViewController("/swagger-ui/").setViewName("forward:/swagger-ui/index.html");
        log.debug("add swagger-ui controller");
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        log.info("Adding interceptors to registry {}", telemetryInterceptor.getClass());
        // The interceptor is registered with no path patterns, so it applies to every request that
        // Spring MVC maps to a handler.
        registry.addInterceptor(this.telemetryInterceptor);
    }
}
