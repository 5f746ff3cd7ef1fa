/*
 * Settings bean for the dispatcher: the package to scan, plus interceptor and executor class
 * names.
 */
package org.selnorel.core.plugin.dispatcher;

import lombok.Data;

@Data
public class DispatcherPluginConfig {

    private String scanPackage;

    private String interceptor;

    private String executor;

}
