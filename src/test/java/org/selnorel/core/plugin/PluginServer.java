/*
 * Boots a test server from a DefaultServerMirror whose config step merges the given YAML text and
 * whose plugin step loads each supplied plugin, with rootPackage set to the calling test's
 * package.
 */
package org.selnorel.core.plugin;

import java.util.Map;
import java.util.function.Supplier;

import org.selnorel.core.Artifact;
import org.selnorel.core.lang.AbstractPlugin;
import org.selnorel.core.server.ServerConfig;
import org.selnorel.core.server.ServerPlugins;
import org.selnorel.core.server.bootstrap.DefaultServerBootstrap;
import org.selnorel.core.server.mirror.DefaultServerMirror;
import org.selnorel.core.server.mirror.ServerMirror;
import org.yaml.snakeyaml.Yaml;

/** 测试用游戏：镜像合并游戏的yml并加载插件，rootPackage为测试类所在包 */
public class PluginServer extends DefaultServerBootstrap {
	final String yml;
	/**
	 * Suppliers are called only when plugins load, so each run gets new plugin instances.
	 */
	final Supplier<AbstractPlugin>[] plugins;

	PluginServer(String yml, Supplier<AbstractPlugin>[] plugins) {
		this.yml = yml;
		this.plugins = plugins;
	}

	@SafeVarargs
	public static void run(Class<?> test, String yml, Supplier<AbstractPlugin>... plugins) {
		// The rootPackage argument points at the test class's package.
		Artifact.run(new PluginServer(yml, plugins), new String[] { "rootPackage=" + test.getPackageName() });
	}

	@Override
	public ServerMirror getServerMirror() {
		return new DefaultServerMirror() {
			@Override
			public void config(ServerConfig config) {
				// The default config is built first, and the test YAML is merged on top of it.
				super.config(config);
				config.merge(new Yaml().loadAs(yml, Map.class));
			}

			@Override
			public ServerPlugins plugin(ServerPlugins ps) {
				// Default plugins load first, then the ones under test.
				super.plugin(ps);
				for (Supplier<AbstractPlugin> p : plugins) {
					ps.load(p.get());
				}
				return ps;
			}
		};
	}
}
