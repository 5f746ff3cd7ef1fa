/*
 * Starts a server whose mirror merges plugin-game.yml over the base configuration and loads a
 * command plugin and then an agent plugin after the base plugins. The command handler builds a new
 * Greeting for each line and prints the line together with that hello() result, so a method body
 * swapped at runtime appears on the next line that is entered.
 */
package org.selnorel.example.plugins;

import cn.hutool.core.io.resource.ResourceUtil;

import java.util.Map;

import org.selnorel.core.Artifact;
import org.selnorel.core.plugin.agent.AgentPlugin;
import org.selnorel.core.plugin.cmd.CommandPlugin;
import org.selnorel.core.server.ServerConfig;
import org.selnorel.core.server.ServerPlugins;
import org.selnorel.core.server.bootstrap.DefaultServerBootstrap;
import org.selnorel.core.server.mirror.DefaultServerMirror;
import org.selnorel.core.server.mirror.ServerMirror;
import org.yaml.snakeyaml.Yaml;

/**
 * 示例游戏：控制台命令(CommandPlugin)与热更新(AgentPlugin，配置见plugin-game.yml)。
 * 每输入一行打印Greeting.hello()；JVM需要 -Djdk.attach.allowAttachSelf=true
 */
public class PluginGame extends DefaultServerBootstrap {

    public static void main(String[] args) {
        Artifact.run(new PluginGame(), args);
    }

    @Override
    public ServerMirror getServerMirror() {
        return new DefaultServerMirror() {
            @Override
            public void config(ServerConfig config) {
                super.config(config);
                config.merge(new Yaml().loadAs(ResourceUtil.getStream("plugin-game.yml"), Map.class));
            }

            @Override
            public ServerPlugins plugin(ServerPlugins plugins) {
                super.plugin(plugins);
                // The shared CommandPlugin instance gets its handler before it is loaded; the
                // handler does not keep a Greeting, it creates one for every command.
                CommandPlugin.me().setConfig(cmd -> System.out.println(cmd + " -> " + new Greeting().hello()));
                // load returns the plugin list, so the two loads chain and the plugins are added
                // in this order.
                return plugins.load(CommandPlugin.me()).load(new AgentPlugin());
            }
        };
    }
}
