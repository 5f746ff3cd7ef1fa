package org.selnorel.core.context.session;

import java.net.SocketAddress;

import org.selnorel.core.context.packet.NetworkPacket;

/**
 * Connection-level handle used to send and receive packets and to hold per-connection attributes.
 */
public interface Session {

	/**
	 * ALL stands for any state rather than a real connection stage; the other three follow in the
	 * order of the login steps.
	 */
	enum State {
		ALL, // 全部状态
		CONNECTED, // 连接通过，尚未验证
		AUTHENTICATED, // 验证通过，尚未进入游戏
		INGAME, // 验证通过，已经在游戏中
	}

	/**
	 * 会话唯一ID
	 */
	String getId();

	/**
	 * 获得本地地址
	 */
	SocketAddress localAddress();

	/**
	 * 获得远程地址
	 */
	SocketAddress remoteAddress();

	/**
	 * 关闭会话
	 */
	void close();

	/**
	 * 会话是否开启
	 */
	boolean isOpen();

	/**
	 * 会话是否活动
	 */
	boolean isActive();

	/**
	 * 会话是否可写
	 */
	boolean isWritable();

	/**
	 * 获取会话属性
	 *
	 * @param key
	 *            key
	 * @return Attribute
	 */
	<T> SessionAttr<T> attr(SessionAttrKey<T> key);

	/**
	 * 向客户端发送数据包
	 *
	 * @param packet
	 *            packet
	 */
	void send(NetworkPacket packet);

	/**
	 * 向客户端发送数据包，并且关闭连接
	 * 
	 * @param packet
	 *            packet
	 */
	void sendAndClose(NetworkPacket packet);

	/**
	 * 直接发送预序列化好的数组
	 * 
	 * @param packet
	 *            packet
	 */
	void send(byte[] packet);

	/**
	 * 直接发送预序列化好的数组，并且关闭连接
	 * 
	 * @param packet
	 *            packet
	 */
	void sendAndClose(byte[] packet);

	/**
	 * 执行消息
	 * 
	 * @param packet
	 *            packet
	 */
	void receive(NetworkPacket packet);

}
