package org.selnorel.core.plugin.thread;

import lombok.Data;

/**
 * One entry of plugins.thread: type is Single, Fixed, Cached or Scheduled; shutdownTimeOut is in
 * milliseconds.
 */
@Data
public class ThreadPoolConfig {
    private String name;
    private String type;
    private int count;
    private long shutdownTimeOut;
}
