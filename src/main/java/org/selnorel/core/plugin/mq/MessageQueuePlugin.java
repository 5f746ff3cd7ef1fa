/*
 * Plugin holding a name-keyed map of queue backends; start and stop both return false and change
 * nothing.
 */
package org.selnorel.core.plugin.mq;

import java.util.HashMap;
import java.util.Map;

import org.selnorel.core.lang.AbstractPlugin;

public class MessageQueuePlugin extends AbstractPlugin {

    private Map<String,AbstractMQ> register = new HashMap<>();

    @Override
    public boolean start() {
        return false;
    }

    @Override
    public boolean stop() {
        return false;
    }
}
