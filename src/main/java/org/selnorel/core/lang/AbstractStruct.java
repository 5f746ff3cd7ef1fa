package org.selnorel.core.lang;

/**
 * K is the primary key type returned by pk; T is the type that read produces.
 */
public interface AbstractStruct<K, T> {

    /**
     * 返回主键,并约束主键类型.
     */
    K pk();

    /**
     * 写出字节转换成本.
     */
    Object write();

    /**
     * 读取结构从字节转换成本.
     */
    T read(Object param);

    /**
     * Redis 索引：CommonUtil.getIndex(前缀, ":index:", 值...) 为非唯一索引(getList 读取)，
     * CommonUtil.getIndex(前缀, ":unique:", 值...) 为唯一索引(getFirst 读取)。
     */
    String[] getIndexKey();
}
