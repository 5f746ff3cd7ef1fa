/*
 * Converts objects to JSON text and parses text back into a given class.
 */
package org.selnorel.core.context.json;

public interface IJson {

	String toJson(Object object);

	<T> T parse(String jsonString, Class<T> type);

}
