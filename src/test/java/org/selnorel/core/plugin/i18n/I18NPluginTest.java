/*
 * Writes two message bundles into a temp directory and loads them through I18NPlugin, which is
 * given the directory, a file prefix and a file suffix. The assertions fix the lookup rules. A key
 * missing from a language, or a language with no file, falls back to the key itself, and format
 * applies its arguments to that fallback too.
 */
package org.selnorel.core.plugin.i18n;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.selnorel.core.plugin.PluginServer;
import org.selnorel.core.server.ServerPlugins;

public class I18NPluginTest {

	@Test
	void messages(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("msg_en.properties"), "hi=Hello {0}\nbye=Bye");
		Files.writeString(dir.resolve("msg_fr.properties"), "hi=Salut {0}");
		PluginServer.run(getClass(), "{}", () -> new I18NPlugin(dir.toString(), "msg_", ".properties"));
		I18NPlugin i = ServerPlugins.me().getPlugin(I18NPlugin.class);
		assertEquals("Bye", i.get("en", "bye"));
		assertEquals("Hello Ann", i.format("en", "hi", "Ann"));
		assertEquals("Salut Ann", i.format("fr", "hi", "Ann"));
		// The fr file has no bye, and the en value is not used in its place.
		assertEquals("bye", i.get("fr", "bye"));
		assertEquals("hi", i.get("de", "hi"));
		assertEquals("x Ann", i.format("de", "x {0}", "Ann"));
	}
}
