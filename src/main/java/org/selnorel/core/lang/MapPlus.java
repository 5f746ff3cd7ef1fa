/*
 * Empty class with no fields or methods.
 */
package org.selnorel.core.lang;

public class MapPlus {

}
