package org.selnorel.core.plugin.dirtyword;

import java.util.HashMap;

/**
 * Trie子节点表，按字符取子节点
 */
class NoConflictHashMapForChar extends HashMap<Character, TrieFilter> {
}
