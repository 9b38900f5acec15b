/*
 * Sets up Spring Security's CSRF protection with tokens kept in the HTTP session, and answers
 * every access-denied failure with a 403 error. configure builds the filter chain from the
 * repository bean and the nested handler.
 */
package com.syratec.voiceAPIService.config;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.csrf.HttpSessionCsrfTokenRepository;

@EnableWebSecurity
@Configuration
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {
    @Bean
    public CsrfTokenRepository csrfTokenRepository() {
        HttpSessionCsrfTokenRepository repository = new HttpSessionCsrfTokenRepository();
        // The token is stored in the session under the attribute name _csrf.
        repository.setSessionAttributeName("_csrf");
        return repository;
    }

    private static class CustomAccessDeniedHandler implements AccessDeniedHandler {
    	@Override
    	public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) throws IOException {
    		// Every AccessDeniedException that reaches this handler gets the same message, whether
    		// or not a CSRF check caused it.
    		response.sendError(HttpStatus.FORBIDDEN.value(),"Invalid CSRF Token");
    	}
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
    	// Inside a @Configuration class, the call to csrfTokenRepository() goes through the bean
    	// proxy, so the filter uses the same singleton that the context holds.
    	http.csrf()
    	  .csrfTokenRepository(csrfTokenRepository())
          .and().exceptionHandling().accessDeniedHandler(new CustomAccessDeniedHandler());
    }
}
