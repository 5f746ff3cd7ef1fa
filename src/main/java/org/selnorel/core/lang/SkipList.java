/*
 * Keeps values ascending and without duplicates in nodes that each carry up to MAX_LEVEL forward
 * pointers. Header is a sentinel with no value, and level is the highest pointer row in use.
 * contains, insert and delete walk from that row down to row 0, moving right while the next value
 * compares less than the target.
 */
package org.selnorel.core.lang;

import java.util.Random;

/**
 * 跳表, 按升序存储不重复的值.
 *
 * @param <E>
 */
public class SkipList<E extends Comparable<? super E>>{

	/**
	 * 最大层数.
	 */
	private final int MAX_LEVEL = 32;
	private int level = 0;

	/**
	 * Header.val is null, so compareTo is only called on real nodes' values.
	 */
	private final SkipNode<E> Header = new SkipNode<>(MAX_LEVEL, null);

	private final Random random;

	private final double E = Math.E;

	public SkipList() {
		this.random = new Random();
	}

	/**
	 * 根据传入的 val, 查找是否包含该值, 默认采用升序排列.
	 * @param val
	 * @return 返回 {@code true} 如果包含, 否则 {@code false}
	 */
	public boolean contains(E val) {
		SkipNode<E> cur = Header;
		// Each row's walk stops before the first value not less than val and returns once that
		// value equals val.
		for (int i=level; i>=0; i--) {
			while (cur.next[i] != null && cur.next[i].val.compareTo(val) < 0) {
				cur = cur.next[i];
			}

			if (cur.next[i] != null && cur.next[i].val.equals(val)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 向 skiplist 添加节点.
	 * @param val
	 */
	public void insert(E val){
		SkipNode<E> cur = Header;
		SkipNode<E>[] predecessors = new SkipNode[MAX_LEVEL];

		// predecessors[i] ends as the last node on row i below val, where the new node is spliced
		// in.
		int i = level;
		while (i >= 0) {
			// 每一层都从头节点开始查找
			cur = Header;
			while (cur.next[i] != null && cur.next[i].val.compareTo(val) < 0) {
				cur = cur.next[i];
			}
			predecessors[i] = cur;
			i--;
		}

		cur = cur.next[0];
		int nextLevel = randomLevel();
		// Row 0 holds every node, so a value equal to val after the row-0 predecessor means
		// nothing is added.
		if (cur == null || !cur.val.equals(val)){
			// 如果新建的缩略跨度,大于当前的跨度,那么需要将原来的 predecessors 层连接起来
			if (nextLevel > level) {
				predecessors[nextLevel] = Header;
				level = nextLevel;
			}

			SkipNode<E> node = new SkipNode<>(MAX_LEVEL, val);
			for (i=level; i>=0; i--) {
				node.next[i] = predecessors[i].next[i];
				predecessors[i].next[i] = node;
			}

		}

	}

	/**
	 * 按值删除 SkipList 节点.
	 * @param val
	 */
	public void delete(E val) {
		SkipNode<E> cur = Header;
		SkipNode<E>[] predecessors = new SkipNode[MAX_LEVEL];

		int i = level;
		while (i >= 0) {
			while (cur.next[i] != null && cur.next[i].val.compareTo(val) < 0) {
				cur = cur.next[i];
			}
			predecessors[i] = cur;
			i--;
		}

		cur = cur.next[0];
		if (cur == null || !cur.val.equals(val)) {
			return;
		}

		// Unlinks only rows where the predecessor still points at a node equal to val.
		for (i = level; i >= 0; i--) {
			/**
			 * 如果这一层的分支上找到了相等的值,
			 * 那么分支需要跳过该节点 (该节点会被删除),
			 */
			if (predecessors[i].next[i] != null && predecessors[i].next[i].val.equals(val)) {
				predecessors[i].next[i] = cur.next[i];
			}
		}

		// 此时可能有 last level 为空.
		// 移除最高层.
		while (level > 0 && Header.next[level] == null) {
			level--;
		}

	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Prints values in row-0 order, for example {1,3,7}, or {} when empty.
		SkipNode<E> cur = Header.next[0];
		sb.append("{");
		if (cur == null) {
			return sb.append("}").toString();
		}
		while (cur.next[0] != null) {
			sb.append(cur.val);
			sb.append(",");
			cur = cur.next[0];
		}
		sb.append(cur.val);
		sb.append("}");
		return sb.toString();
	}


	/**
	 * 新建 Next 指针层数随机性用概率决定, 随机当前节点的层数.
	 * 不满足条件时返回当前层数.
	 */
	private int randomLevel(){
		double ins = random.nextDouble();
		int nextLevel = level;
		// level 最大只能到 MAX_LEVEL 层! 不能再高了!
		if (ins > this.E && level < MAX_LEVEL) {
			nextLevel++;
		}
		return nextLevel;
	}

}
