package org.selnorel.core.plugin.rmi;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import org.selnorel.core.lang.AbstractPlugin;

public class RmiPlugin extends AbstractPlugin {

	static Log log = LogFactory.get(RmiPlugin.class);

	private String host;

	private int clientSocketPort;
	private int serverSocketPort;

	private Registry registry = null;
	private Map<String, Remote> remotes = new HashMap<String, Remote>();

	/**
	 * 创建Rmi
	 * 
	 * @param host              绑定ip地址 服务端地址
	 * @param clientSocketPort  客户端端口
	 * @param serverSocketPort  服务端端口
	 */
	public RmiPlugin(String host, int clientSocketPort, int serverSocketPort) {
		this.host = host;
		this.clientSocketPort = clientSocketPort;
		this.serverSocketPort = serverSocketPort;
	}

	/**
	 * 注册远程对象，start时以name绑定到注册表；对象在start时才导出(端口serverSocketPort)，
	 * 所以传入尚未导出的对象，不要继承UnicastRemoteObject
	 *
	 * @param name   绑定名
	 * @param remote 远程对象
	 */
	public void addRemote(String name, Remote remote) {
		remotes.put(name, remote);
	}

	@Override
	public boolean start() {
		try {
			// The socket factory and the hostname property are JVM-wide settings. They must be set
			// before createRegistry so the registry and the exported objects use them. The factory
			// can be set only once per JVM, so a restart keeps the one set by the first start.
			if (RMISocketFactory.getSocketFactory() == null) {
				RMISocketFactory.setSocketFactory(new SMRMISocket(serverSocketPort));
			}

			System.setProperty("java.rmi.server.hostname", host);

			// clientSocketPort is the registry port. serverSocketPort goes to SMRMISocket.
			registry = LocateRegistry.createRegistry(clientSocketPort);
			// Only objects added by addRemote before start runs get bound. Each is exported on the
			// anonymous port 0, which SMRMISocket turns into serverSocketPort.
			for (Map.Entry<String, Remote> e : remotes.entrySet()) {
				UnicastRemoteObject.exportObject(e.getValue(), 0);
				registry.rebind(e.getKey(), e.getValue());
				log.debug("rmi bind //{}:{}/{} -> {}", host, clientSocketPort, e.getKey(), e.getValue().getClass().getName());
			}
			return true;
		} catch (Exception e) {
			log.error(e);
		}
		return false;
	}

	@Override
	public boolean stop() {
		try {
			for (Map.Entry<String, Remote> e : remotes.entrySet()) {
				// If start failed, registry may be null, and the resulting exception is caught and
				// stop returns false.
				registry.unbind(e.getKey());
				UnicastRemoteObject.unexportObject(e.getValue(), true);
			}
			// Force-unexports the registry even if calls are still in progress, which frees
			// clientSocketPort.
			UnicastRemoteObject.unexportObject(registry, true);
			return true;
		} catch (Exception e) {
			log.error(e);
		}
		return false;
	}

}
