/*
 * Session backed by one Netty channel: send methods write and flush straight to the channel,
 * received packets go to the dispatcher plugin, and per-session attributes live in a concurrent
 * map. close sets the status to CLOSE before it closes the channel, so isOpen is false from then
 * on, even while the channel is still closing.
 */
package org.selnorel.core.context.session;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.selnorel.core.context.packet.NetworkPacket;
import org.selnorel.core.enums.SessionStatusEnum;
import org.selnorel.core.plugin.dispatcher.DispatcherPlugin;
import org.selnorel.core.server.ServerPlugins;

/**
 * Netty Channel上的会话，ID与SessionManager的key相同(channel的长ID)
 */
public class NettySession implements Session, SessionAttrMap {

	private final Channel channel;

	private final Map<SessionAttrKey<?>, SessionAttr<?>> attrs = new ConcurrentHashMap<>();

	/**
	 * volatile so that a status set by close() is seen by isOpen on other threads.
	 */
	private volatile SessionStatusEnum status = SessionStatusEnum.RUNNING;

	public NettySession(Channel channel) {
		this.channel = channel;
	}

	@Override
	public String getId() {
		// The long text form of the channel id, the same value SessionManager uses as the key.
		return channel.id().asLongText();
	}

	@Override
	public SocketAddress localAddress() {
		return channel.localAddress();
	}

	@Override
	public SocketAddress remoteAddress() {
		return channel.remoteAddress();
	}

	@Override
	public void close() {
		status = SessionStatusEnum.CLOSE;
		channel.close();
	}

	@Override
	public boolean isOpen() {
		// Both conditions are needed: a closed status or a closed channel each make this false.
		return status == SessionStatusEnum.RUNNING && channel.isOpen();
	}

	@Override
	public boolean isActive() {
		return channel.isActive();
	}

	@Override
	public boolean isWritable() {
		return channel.isWritable();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> SessionAttr<T> attr(SessionAttrKey<T> key) {
		// computeIfAbsent creates each key's attribute once, so concurrent callers for the same
		// key get the same SessionAttr.
		return (SessionAttr<T>) attrs.computeIfAbsent(key, k -> new SessionAttr<>());
	}

	@Override
	public void send(NetworkPacket packet) {
		channel.writeAndFlush(packet);
	}

	@Override
	public void sendAndClose(NetworkPacket packet) {
		// The CLOSE listener closes the channel once the write finishes, whether it succeeded or
		// not; the status is not changed here, so isOpen turns false through channel.isOpen.
		channel.writeAndFlush(packet).addListener(ChannelFutureListener.CLOSE);
	}

	@Override
	public void send(byte[] packet) {
		// byte[] messages are the type that ByteArrayEncoder accepts; that encoder adds the 4-byte
		// length.
		channel.writeAndFlush(packet);
	}

	@Override
	public void sendAndClose(byte[] packet) {
		channel.writeAndFlush(packet).addListener(ChannelFutureListener.CLOSE);
	}

	@Override
	public void receive(NetworkPacket packet) {
		// The dispatcher plugin is looked up again for each packet received.
		ServerPlugins.me().getPlugin(DispatcherPlugin.class).disp(this, packet);
	}
}
