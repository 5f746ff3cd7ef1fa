/*
 * Describes one index of a value: whether it is unique, plus the prefix and values that
 * CommonUtil.getIndex joins with ':' into the index string LocalCache stores.
 */
package org.selnorel.core.cache;

/**
 * 缓存索引
 */
public class CacheIndex {
    private boolean unique;
    private String prefix;
    private Object[] parameter;

    public CacheIndex(boolean unique, String prefix, Object... parameter) {
        this.unique = unique;
        this.prefix = prefix;
        this.parameter = parameter;
    }

    public boolean isUnique() {
        return unique;
    }

    public String getPrefix() {
        return prefix;
    }

    public Object[] getParameter() {
        return parameter;
    }
}
