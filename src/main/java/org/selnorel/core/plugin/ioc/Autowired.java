/*
 * Marks fields that IocPlugin.inject fills from its registry; a non-blank value names the service.
 */
package org.selnorel.core.plugin.ioc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Autowired {

    String value() default "";
}
