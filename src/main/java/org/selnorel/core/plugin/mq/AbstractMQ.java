/*
 * Lifecycle methods that a message queue backend implements.
 */
package org.selnorel.core.plugin.mq;

public interface AbstractMQ {

    void init();

    void start();

    void stop();
}
