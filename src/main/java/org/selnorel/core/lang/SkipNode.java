package org.selnorel.core.lang;

/**
 *  N 维链表结构, 存储数据和多维的指针.
 *
 * @param <E>
 */
class SkipNode<E extends Comparable<? super E>> {
	// 存储数据
	public E val;
	// Next pointer
	public SkipNode<E>[] next;

	/**
	 * Every node gets a slot for each level up to the given maximum.
	 */
	@SuppressWarnings("unchecked")
	public SkipNode(int MAX_LEVEL, E val) {
		this.next = new SkipNode[MAX_LEVEL];
		this.val = val;
	}
}
