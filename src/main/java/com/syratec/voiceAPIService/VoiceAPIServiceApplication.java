package com.syratec.voiceAPIService;

import com.syratec.voiceAPIService.controller.MDCFilter;
import com.syratec.voiceAPIService.manager.DBMysqlManager;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.SecurityFilterAutoConfiguration;
import org.springframework.boot.web.servlet.DelegatingFilterProxyRegistrationBean;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;

/**
 * Starts the service: the embedded Tomcat (port, context path and base directory come from
 * application.properties), the configurations in config/ and the beans below.
 */
@SpringBootApplication(exclude = SecurityFilterAutoConfiguration.class)
public class VoiceAPIServiceApplication {

	public static void main(String[] args) {
		SpringApplication.run(VoiceAPIServiceApplication.class, args);
	}

	/**
	 * Tags every request's log lines with a random id.
	 */
	@Bean
	public FilterRegistrationBean<MDCFilter> mdcFilter() {
		FilterRegistrationBean<MDCFilter> registration = new FilterRegistrationBean<>(new MDCFilter());
		registration.setOrder(Ordered.HIGHEST_PRECEDENCE);
		return registration;
	}

	/**
	 * The CSRF chain of WebSecurityConfig guards /v1/* only: other instances of this service and
	 * FreeSWITCH call the API paths with no token and no session.
	 */
	@Bean
	public DelegatingFilterProxyRegistrationBean securityFilterChainRegistration() {
		DelegatingFilterProxyRegistrationBean registration =
				new DelegatingFilterProxyRegistrationBean("springSecurityFilterChain");
		registration.addUrlPatterns("/v1/*");
		return registration;
	}

	/**
	 * Hands the pool built from the spring.datasource settings to DBMysqlManager and opens it.
	 */
	@Bean
	public DBMysqlManager dbMysqlManager(DataSource dataSource) {
		DBMysqlManager dbMysqlManager = DBMysqlManager.instance();
		dbMysqlManager.setDataSource(dataSource);
		dbMysqlManager.initConnectionPool();
		return dbMysqlManager;
	}
}
