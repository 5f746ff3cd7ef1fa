/*
 * Callback receiving one of the three connection codes defined below.
 */
package org.selnorel.core.plugin.zookeeper;

public interface StateListener {
    int DISCONNECTED = 0;

    int CONNECTED = 1;

    int RECONNECTED = 2;

    void stateChanged(int state);
}
