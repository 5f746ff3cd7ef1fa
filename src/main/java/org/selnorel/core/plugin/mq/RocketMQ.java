/*
 * Queue backend whose init, start and stop all do nothing.
 */
package org.selnorel.core.plugin.mq;

public class RocketMQ implements AbstractMQ {

    @Override
    public void init() {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }
}
