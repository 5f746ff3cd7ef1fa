/*
 * Supplies the IJson implementation a caller should use.
 */
package org.selnorel.core.context.json;

public interface IJsonFactory {

	IJson getJson();
}
