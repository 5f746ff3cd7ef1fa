/*
 * Builds a new NettySession for each channel it is given and keeps no record of the sessions it
 * creates.
 */
package org.selnorel.core.context.session;

import io.netty.channel.Channel;

/**
 * 为每个Netty Channel创建会话
 */
public class NettySessionFactory implements SessionFactory<Channel> {

	@Override
	public Session createSession(Channel channel) {
		return new NettySession(channel);
	}

}
