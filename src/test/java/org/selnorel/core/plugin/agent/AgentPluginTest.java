/*
 * Starts a server with AgentPlugin configured with an empty patch file and the agent jar. It then
 * compiles a replacement Greeting into a temporary directory, writes a patch entry mapping the
 * class name to the compiled class file, and polls until the live class returns "patched" and the
 * agent log names the class.
 */
package org.selnorel.core.plugin.agent;

import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.selnorel.core.plugin.PluginServer;
import org.selnorel.example.plugins.Greeting;

public class AgentPluginTest {

	@Test
	void patch(@TempDir Path dir) throws Exception {
		Path patch = Files.createFile(dir.resolve("patch.yml")), src = dir.resolve("Greeting.java");
		// Needs the agent jar built at this path under target.
		PluginServer.run(getClass(), "plugins: {agent: {patch: " + patch + ", jar: "
				+ Path.of("target/selnorel-core-1.0-SNAPSHOT-agent.jar").toAbsolutePath() + "}}", AgentPlugin::new);
		Files.writeString(src, "package org.selnorel.example.plugins; public class Greeting {"
				+ " public String hello() { return \"patched\"; } }");
		// The compiler returns 0 on success and writes the class under the package path inside
		// dir.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), src.toString()));
		// Before the patch entry is written, the loaded class still returns "hello".
		assertEquals("hello", new Greeting().hello());

		// 只看本次运行追加到日志的内容；代理在替换类之后才写日志
		File log = FileUtil.touch("temp/agent.log");
		long logged = log.length();
		BooleanSupplier done = () -> "patched".equals(new Greeting().hello())
				&& FileUtil.readUtf8String(log).substring((int) logged).contains(Greeting.class.getName());
		// The entry has the form "class name: class file path".
		Files.writeString(patch, Greeting.class.getName() + ": " + dir.resolve("org/selnorel/example/plugins/Greeting.class"));
		// Polls up to 100 times at 100 ms intervals, about 10 seconds in all.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		// A final check, so a timeout fails the test.
		assertTrue(done.getAsBoolean());
	}
}
