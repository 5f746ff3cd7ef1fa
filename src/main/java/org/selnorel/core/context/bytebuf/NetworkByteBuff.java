/*
 * Encodes maps and collections with a compact size header by overriding the NettyByteBuf writers
 * and readers. A write emits either one ProxyContent sub-type tag that itself carries the size, or
 * the generic MAP or COLLECTION tag followed by an int size, then each element through
 * writeObject. A read looks at the tag, recovers the size the same way and rebuilds each element
 * through readObject. A null value travels as the NULL tag in both directions.
 */
package org.selnorel.core.context.bytebuf;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.selnorel.core.constant.ArtifactErrorCode;
import org.selnorel.core.util.LogicUtil;

public class NetworkByteBuff extends NettyByteBuf {

    public NetworkByteBuff(ByteBuf buf) {
        super(buf);
    }

    @Override
    public void writeMap(Map value) {
        if (value == null) {
            writeNull();
            return;
        }
        // Sizes 0 to 16 have their own tag, so a 3-entry map needs only the single header byte 97,
        // while a 20-entry map has no sub-type and is written as MAP (18) followed by
        // writeInt(20).
        Byte subType = ProxyContent.MAP_SUB_TYPE.getByKey(value.size());
        if (subType != null) {
            onWriteByte(subType);
        } else {
            onWriteByte(ProxyContent.MAP);
            writeInt(value.size());
        }
        Set<Map.Entry> entrys = value.entrySet();
        for (Map.Entry entry : entrys) {
            // Key then value for each entry; readMap reads them back in this same order.
            writeObject(entry.getKey());
            writeObject(entry.getValue());
        }
    }

    @Override
    public void writeCollection(Collection value) {
        if (value == null) {
            writeNull();
            return;
        }
        Byte subType = ProxyContent.COLLECTION_SUB_TYPE.getByKey(value.size());
        if (subType != null) {
            onWriteByte(subType);
        } else {
            onWriteByte(ProxyContent.COLLECTION);
            writeInt(value.size());
        }
        for (Object object : value) {
            writeObject(object);
        }
    }

    @Override
    public Map readMap() {
        // The non-null branches skip one byte after getTag, so the tag is consumed there before
        // the size or the elements are read.
        byte tag = this.getTag();
        int size = 0;
        switch (tag) {
            case ProxyContent.NULL: {
                return (Map) readNull();
            }
            case ProxyContent.MAP: {
                skipBytes(1);
                size = readInt();
                break;
            }
            default: {
                Integer subSize = ProxyContent.MAP_SUB_TYPE.getbyValue(tag);
                LogicUtil.isTrue(ArtifactErrorCode.UNKNOWN_ERROR, subSize == null);
                skipBytes(1);
                size = subSize;
            }
        }
        // Always decoded as a HashMap, whatever map type was written, so entry order is not kept
        // and a repeated key keeps the last value read.
        Map map = new HashMap<>();
        for (int i = 0; i < size; i++) {
            map.put(readObject(), readObject());
        }
        return map;
    }

    @Override
    public Collection<?> readCollection() {
        byte tag = this.getTag();
        int size = 0;
        switch (tag) {
            case ProxyContent.NULL: {
                return (Collection) readNull();
            }
            case ProxyContent.COLLECTION: {
                skipBytes(1);
                size = readInt();
                break;
            }
            default: {
                Integer subSize = ProxyContent.COLLECTION_SUB_TYPE.getbyValue(tag);
                LogicUtil.isTrue(ArtifactErrorCode.UNKNOWN_ERROR, subSize == null);
                skipBytes(1);
                size = subSize;
            }
        }
        // Always an ArrayList, so a Set or any other collection comes back as a list in the order
        // it was written.
        Collection list = new ArrayList();
        for (int i = 0; i < size; i++) {
            list.add(readObject());
        }
        return list;
    }

}
