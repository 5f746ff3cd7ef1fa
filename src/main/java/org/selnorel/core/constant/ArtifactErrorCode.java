/*
 * Integer error codes; every failure in the buffer code uses UNKNOWN_ERROR.
 */
package org.selnorel.core.constant;

public class ArtifactErrorCode {
	public static final int UNKNOWN_ERROR = 500;
	public static final int NOT_FOND_ACTION = 404;
}
