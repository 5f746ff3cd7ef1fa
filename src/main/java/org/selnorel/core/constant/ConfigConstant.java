/*
 * Holds the key string for the development-mode setting.
 */
package org.selnorel.core.constant;

public class ConfigConstant {
	public static final String isDevMode = "isDevMode";
}
