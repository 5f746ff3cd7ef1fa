/*
 * Declares an empty plugin class with no members or behavior.
 */
package org.selnorel.core.plugin.rocketmq;

public class RocketMQPlugin {
}
