/*
 * Declares no methods, so it only serves as a type to implement.
 */
package org.selnorel.core.lang;

public interface ConfigTable {

}
