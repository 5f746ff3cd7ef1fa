/*
 * Watches a configured patch file and, on each change, reads it as YAML, converts it to JSON and
 * loads a Java agent jar into this same JVM with that JSON as the agent argument. start() takes
 * both paths from server config, starts a modify-only watcher wrapped in a 500 ms delay, and then
 * sets isStart. FileWatcher runs on the monitor's thread and calls loadAgent() only while isStart
 * is true and the jar exists.
 */
package org.selnorel.core.plugin.agent;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.watch.SimpleWatcher;
import cn.hutool.core.io.watch.WatchMonitor;
import cn.hutool.core.io.watch.WatchUtil;
import cn.hutool.core.io.watch.watchers.DelayWatcher;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import cn.hutool.system.SystemUtil;

import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.util.List;
import java.util.Map;

import org.selnorel.core.lang.AbstractPlugin;
import org.selnorel.core.server.ServerConfig;
import org.yaml.snakeyaml.Yaml;

public class AgentPlugin extends AbstractPlugin {
    private final static Log log = LogFactory.get(AgentPlugin.class);

    /**
     * Default paths, replaced in start() by the plugins.agent.patch and plugins.agent.jar config
     * values before the watcher exists.
     */
    String patch = "patch.yml";
    String jar = "JavaAgent.jar";

    private WatchMonitor watchMonitor;

    /**
     * Volatile because start() and stop() write it, and the watcher thread reads it.
     */
    volatile boolean isStart = false;

    class FileWatcher extends SimpleWatcher {

        @Override
        public void onModify(WatchEvent<?> event, Path currentPath) {
            try {
                // Events that arrive after stop() are ignored because isStart is false; stop()
                // also closes the monitor, and start() creates a new one.
                if (isStart && FileUtil.exist(jar)) {
                    loadAgent();
                } else {
                    // Reached both when the jar file is absent and when the plugin is not started.
                    log.warn("not fond JavaAgent.jar");
                }
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    @Override
    public boolean start() {
        patch = ServerConfig.me().deepGet("plugins.agent.patch");
        jar = ServerConfig.me().deepGet("plugins.agent.jar");
        File file = FileUtil.file(patch);

        // The DelayWatcher merges modify events that arrive within 500 ms into one call, so a
        // single save triggers one agent load rather than several.
        watchMonitor = WatchUtil.createModify(file, new DelayWatcher(new FileWatcher(), 500));
        watchMonitor.start();
        isStart = true;
        return true;
    }

    /**
     * The patch file is re-read on every call, so each load sends its current content.
     * JavaAgent.agentmain parses that content as a map from class name to class-file path.
     */
    private void loadAgent() throws IOException, AttachNotSupportedException, AgentLoadException, AgentInitializationException {
        String content = FileUtil.readString(patch, CharsetUtil.CHARSET_UTF_8);
        Yaml yaml = new Yaml();
        Map map = yaml.loadAs(content, Map.class);
        JSONObject json = JSONUtil.parseObj(map);

        List<VirtualMachineDescriptor> list = VirtualMachine.list();
        for (VirtualMachineDescriptor virtualMachineDescriptor : list) {
            // Only the descriptor whose id equals this process's PID is attached. If this JVM is
            // not listed, the method returns without loading anything.
            if (virtualMachineDescriptor.id().equals(SystemUtil.getCurrentPID() + "")) {
                VirtualMachine vm = VirtualMachine.attach(SystemUtil.getCurrentPID() + "");
                try {
                    vm.loadAgent(FileUtil.file(jar).getPath(), json.toString());
                } finally {
                    // Detached also when loadAgent throws, so no attachment stays open.
                    vm.detach();
                }
            }
        }
    }

    @Override
    public boolean stop() {
        isStart = false;
        watchMonitor.close();
        return true;
    }
}
