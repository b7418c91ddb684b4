/*
 * Stand-in for the host framework's declaration of the modules a service needs.
 */
package com.cyrarix.basic.module;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The modules that are started before the annotated service class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceDependencies {

	Class<? extends BasicRuntimeModule<?>>[] value();
}
