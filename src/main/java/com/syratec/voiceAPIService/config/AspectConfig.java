package com.syratec.voiceAPIService.config;

import com.syratec.voiceAPIService.common.MeasureTimeAspect;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * 
 * AOP-configuration: Component Scan and the Aspect that is used to measure 
 * execution time. 
 *
 */
@Configuration
@ComponentScan(value = "com.syratec.voiceAPIService")
@EnableAspectJAutoProxy
public class AspectConfig {

	/**
	 * Declares the aspect as a bean so the auto-proxying enabled above can apply it. Proxies only
	 * see calls made through the bean, not calls a bean makes to itself.
	 */
	@Bean
	public MeasureTimeAspect loggingAspect() {
        return new MeasureTimeAspect();
	}
}
