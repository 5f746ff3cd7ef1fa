/*
 * Reads commands from standard input on a daemon thread and passes each line to the configured
 * CommandConfig. start() only launches the thread, which waits one second and then prompts "cmd>"
 * in a loop until reading fails. stop() does nothing; because the thread is a daemon, it does not
 * keep the JVM alive.
 */
package org.selnorel.core.plugin.cmd;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.Scanner;

import org.selnorel.core.lang.AbstractPlugin;

public class CommandPlugin extends AbstractPlugin {
    static Log log = LogFactory.get(CommandPlugin.class);

    private Thread thread = null;
    /**
     * Shared instance returned by me().
     */
    private static CommandPlugin ME = new CommandPlugin();
    private CommandConfig config;

    /**
     * Volatile because only the reader thread sets it and reads it back in its loop conditions.
     */
    private volatile boolean open = false;

    public static CommandPlugin me() {
        return ME;
    }

    public void setConfig(CommandConfig config) {
        this.config = config;
    }

    @Override
    public boolean start() {
        thread = new Thread(() -> {
            Scanner sc = new Scanner(System.in);
            // Runs once in practice: it sleeps 1 s, then sets open. It repeats only if the sleep
            // is interrupted.
            while (!open) {
                try {
                    Thread.sleep(1000);
                    open = true;
                    log.info("Wait Server Start Finish");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            while (open) {
                System.out.print("cmd>");
                String cmd = null;
                try {
                    cmd = sc.nextLine();
                } catch (Exception e) {
                    // nextLine throws when input is closed or exhausted, and leaving the loop lets
                    // the scanner be closed.
                    break;
                }
                try {
                    // config is checked for every line, so setConfig may be called after start().
                    // Lines typed before then are rejected with a message instead.
                    if (config == null) {
                        System.out.println("not fond config ....");
                        continue;
                    }
                    config.execCommand(cmd);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("cmd error ....");
                }
            }
            sc.close();
        });
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }
}
