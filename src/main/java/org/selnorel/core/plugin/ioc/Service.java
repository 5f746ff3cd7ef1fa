/*
 * Marks classes that IocPlugin creates and registers; a non-blank value replaces the class name as
 * key.
 */
package org.selnorel.core.plugin.ioc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {

    String value() default "";
}
