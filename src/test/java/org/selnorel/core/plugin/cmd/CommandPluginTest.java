/*
 * Replaces standard input with a pipe and standard output with a buffer, runs CommandPlugin, then
 * types lines into the pipe. The first line is sent with no handler set and must produce the
 * awaited message. Once setConfig installs a consumer, the next line must reach that consumer
 * whole, spaces included.
 */
package org.selnorel.core.plugin.cmd;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.selnorel.core.plugin.PluginServer;

public class CommandPluginTest {

	@Test
	@Timeout(20)
	void lines() throws Exception {
		PipedOutputStream typed = new PipedOutputStream();
		System.setIn(new PipedInputStream(typed));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		PluginServer.run(getClass(), "{}", CommandPlugin::me);

		typed.write("a\n".getBytes());
		typed.flush();
		// Polls until the message shows up; the 20 second timeout on the test bounds this loop.
		while (!out.toString().contains("not fond config ....")) {
			Thread.sleep(50);
		}
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		// From here on, each typed line goes to got::add.
		CommandPlugin.me().setConfig(got::add);
		typed.write("b c\n".getBytes());
		typed.flush();
		assertEquals("b c", got.poll(5, TimeUnit.SECONDS));
	}
}
