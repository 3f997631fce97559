/*
 * Stand-in for the IntelliJ Platform's @Service: marks a light service, made on first request
 * without a plugin.xml entry.
 */
package com.intellij.openapi.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A light service. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {

    Level[] value() default {};

    /** Where the service lives. */
    enum Level { APP }
}
