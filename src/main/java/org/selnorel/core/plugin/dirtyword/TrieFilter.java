/*
 * A trie node used for dirty-word filtering, in which each character maps to a child node. AddKey
 * inserts a word and skips any character found in the splitter map.
 */
package org.selnorel.core.plugin.dirtyword;

class TrieFilter {
    public NoConflictHashMapForChar m_values = new NoConflictHashMapForChar();

    public TrieFilter() {

    }

    /**
     * For example, key "a*b" with '*' in splitter builds root→a→b and marks b. A key made only of
     * splitter characters marks the root itself.
     */
    public void AddKey(String key, NoConflictHashMapForChar splitter) {
        if (key == null || key.length() == 0)
            return;

        TrieFilter node = this;
        for (int i = 0; i < key.length(); i++) {
            if (!splitter.containsKey(key.charAt(i))) {
                TrieFilter subnode;

                // An existing child is reused, so keys with a shared prefix share nodes.
                if ((subnode = node.m_values.get(key.charAt(i))) == null) {
                    subnode = new TrieFilter();
                    node.m_values.put(key.charAt(i), subnode);
                }

                node = subnode;
            }
        }

        // '\0' marks the end of a complete key
        node.m_values.put('\0', null);
    }
}
