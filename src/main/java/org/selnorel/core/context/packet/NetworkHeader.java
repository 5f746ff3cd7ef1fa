/*
 * Holds numbered constants for seven packet header fields, plus the codes the TYPE field carries.
 */
package org.selnorel.core.context.packet;

public class NetworkHeader {
	public final static int ID  = 0; // 包ID
	public final static int COMMAND  = 1; // 包command
	public final static int STATUS = 2; // 包状态
	public final static int MODULE = 3; // 模块指令 - 方法指令
	public final static int METHOD = 4; // 方法指令
	public final static int TYPE = 5; // 包类型
	public final static int TAG = 6; // 包标签

	/**
	 * TYPE codes start at 1, so 0 matches none of them.
	 */
	public final static int TYPE_DEFAULT = 1;
	public final static int TYPE_HEARTBEAT = 2;
	public final static int TYPE_ACK = 3;
}
