/*
 * Carries the storage cron expression and DAO scan package, with Lombok-generated accessors.
 */
package org.selnorel.core.plugin.storage;

import lombok.Data;

@Data
public class StoragePluginConfig {
    private String crontab;
    private String scanPackage;
}
