package org.selnorel.core.context.session;

/**
 * Attribute storage shared by anything that owns per-connection attributes.
 */
public interface SessionAttrMap {

    /**
     * get or create an Attribute
     * 
     * @param <T> T
     * @param key key
     * @return Attribute
     */
    <T> SessionAttr<T> attr(SessionAttrKey<T> key);
}
