package com.syratec.voiceAPIService.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Custom annotation used for aspect-oriented-programming (AOP).
 * 
 * To measure the execution time inside of a method, add the annotation 
 * @TrackExecutionTime before the method name.
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TrackExecutionTime {

}
