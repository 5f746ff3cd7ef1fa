/*
 * Converts to entries of a supplied map and builds a result back from one.
 */
package org.selnorel.core.lang;

import java.util.Map;

public interface DTO {

    Map<Object, Object> toMap(Map<Object, Object> m);

    Object forMap(Map<Object, Object> m);

}
