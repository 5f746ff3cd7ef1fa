/*
 * Marks a class, at runtime, as the implementation of the service interface given in value.
 */
package org.selnorel.core.plugin.rpc.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RPC服务实现类；value为服务接口，注册与查找都用接口名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RpcService {

    Class<?> value();
}
