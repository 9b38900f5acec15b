/*
 * Configures Springfox to build a Swagger 2 description of the request handlers, and registers a
 * plain view resolver so that view names returned by handlers are resolved as internal resources.
 */
package com.syratec.voiceAPIService.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.view.InternalResourceViewResolver;

import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;

/**
 * API documentation of the controllers, shown by the UI at /swagger-ui/.
 */
@Configuration
public class SwaggerConfig implements WebMvcConfigurer {

	@Bean
	public Docket api() {
		// Every path of the handlers in the controller package is included; handlers from other
		// packages are left out of the description.
		return new Docket(DocumentationType.SWAGGER_2)
				.select()
				.apis(RequestHandlerSelectors.basePackage("com.syratec.voiceAPIService.controller"))
				.paths(PathSelectors.any())
				.build();
	}

	/**
	 * Resolves the forward to /swagger-ui/index.html that WebAppConfig registers.
	 */
	@Override
	public void configureViewResolvers(ViewResolverRegistry registry) {
		registry.viewResolver(new InternalResourceViewResolver());
	}
}
