/*
 * Receives each line typed at the console prompt.
 */
package org.selnorel.core.plugin.cmd;

public interface CommandConfig {
    void execCommand(String cmd);
}
