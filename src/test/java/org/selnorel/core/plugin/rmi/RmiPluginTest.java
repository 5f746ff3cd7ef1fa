/*
 * Starts an RmiPlugin with a registry port and a separate export port, binds an EchoImpl as echo,
 * and calls it through the registry as a client would. The stub's text must name the export port.
 * After stop, both a registry lookup and a call on the old stub must fail with RemoteException.
 */
package org.selnorel.core.plugin.rmi;

import static org.junit.jupiter.api.Assertions.*;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

import org.junit.jupiter.api.Test;
import org.selnorel.core.plugin.PluginServer;
import org.selnorel.core.server.ServerPlugins;

public class RmiPluginTest {

	public interface Echo extends Remote {
		/**
		 * Java RMI requires remote interface methods to declare RemoteException; the
		 * implementation below may leave it out.
		 */
		String echo(String s) throws RemoteException;
	}

	public static class EchoImpl implements Echo {
		public String echo(String s) {
			return "echo " + s;
		}
	}

	@Test
	void remote() throws Exception {
		PluginServer.run(getClass(), "{}", () -> {
			RmiPlugin rmi = new RmiPlugin("127.0.0.1", 17801, 17802);
			rmi.addRemote("echo", new EchoImpl());
			return rmi;
		});
		Echo echo = (Echo) LocateRegistry.getRegistry("127.0.0.1", 17801).lookup("echo");
		assertEquals("echo hi", echo.echo("hi"));
		assertTrue(echo.toString().contains("127.0.0.1:17802"), echo.toString());

		assertTrue(ServerPlugins.me().getPlugin(RmiPlugin.class).stop());
		assertThrows(RemoteException.class, () -> LocateRegistry.getRegistry("127.0.0.1", 17801).lookup("echo"));
		assertThrows(RemoteException.class, () -> echo.echo("hi"));
	}
}
