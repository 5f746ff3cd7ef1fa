/*
 * RMI socket factory using plain sockets; a server socket requested on the anonymous port 0 uses
 * the configured fixed port.
 */
package org.selnorel.core.plugin.rmi;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * RMI端口工厂：导出对象时的匿名端口(0)固定为serverSocketPort
 */
public class SMRMISocket extends RMISocketFactory {

	private final int serverSocketPort;

	public SMRMISocket(int serverSocketPort) {
		this.serverSocketPort = serverSocketPort;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return new Socket(host, port);
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		// For example, with serverSocketPort 17500 a request for port 0 listens on 17500, while an
		// explicit port such as 2000 is kept.
		return new ServerSocket(port == 0 ? serverSocketPort : port);
	}
}
