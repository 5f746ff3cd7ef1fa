/*
 * Serializes any object by placing it in a Wrapper whose Object field the runtime schema writes
 * together with its type, so arrays, collections and plain objects can all be the root.
 * deserialize reads a Wrapper back and returns its field cast to the requested type.
 */
package org.selnorel.core.util.protostuff;

import io.protostuff.LinkedBuffer;
import io.protostuff.ProtostuffIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

/**
 * Protostuff序列化工具；对象放在包装类的Object字段中序列化，数组、集合与普通对象都可作为根对象
 */
public class ProtostuffUtil {

    static {
        // 保留数组中的null元素及其位置，须在RuntimeEnv加载前设置
        System.setProperty("protostuff.runtime.preserve_null_elements", "true");
    }

    /**
     * Built once and reused by both methods.
     */
    private static final Schema<Wrapper> SCHEMA = RuntimeSchema.getSchema(Wrapper.class);

    public static byte[] serialize(Object obj) {
        // A new buffer is allocated on every call, so no buffer is shared between threads.
        LinkedBuffer buffer = LinkedBuffer.allocate(LinkedBuffer.DEFAULT_BUFFER_SIZE);
        try {
            return ProtostuffIOUtil.toByteArray(new Wrapper(obj), SCHEMA, buffer);
        } finally {
            buffer.clear();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] data, Class<T> clazz) {
        // The schema creates an empty Wrapper, which does not need a no-argument constructor.
        Wrapper wrapper = SCHEMA.newMessage();
        ProtostuffIOUtil.mergeFrom(data, wrapper, SCHEMA);
        // clazz only fixes the static type; a mismatch surfaces as a ClassCastException in the
        // caller.
        return (T) wrapper.data;
    }

    private static class Wrapper {
        private Object data;

        Wrapper(Object data) {
            this.data = data;
        }
    }
}
