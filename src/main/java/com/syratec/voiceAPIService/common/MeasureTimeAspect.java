package com.syratec.voiceAPIService.common;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the execution time of every method marked with @TrackExecutionTime. Declared as a bean by
 * AspectConfig. The method's result or exception passes through unchanged.
 */
@Aspect
public class MeasureTimeAspect {

	private static final Logger logger = LoggerFactory.getLogger(MeasureTimeAspect.class);

	@Around("@annotation(com.syratec.voiceAPIService.common.TrackExecutionTime)")
	public Object trackExecutionTime(ProceedingJoinPoint joinPoint) throws Throwable {
		long startTime = System.nanoTime();
		try {
			return joinPoint.proceed();
		} finally {
			long endTime = System.nanoTime();
			logger.info(joinPoint.getSignature().toShortString() + " took time in ms:" + ((endTime - startTime) / 1000000));
		}
	}
}
