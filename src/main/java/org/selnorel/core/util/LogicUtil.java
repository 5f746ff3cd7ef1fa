/*
 * Creates logic exceptions that carry an error code, choosing the development or production
 * exception type from the context's debug flag. It also maps any throwable back to an error code.
 */
package org.selnorel.core.util;

import java.util.function.Consumer;

import org.selnorel.core.constant.ArtifactErrorCode;
import org.selnorel.core.exception.AbstractLogicException;
import org.selnorel.core.exception.LogicDevException;
import org.selnorel.core.exception.LogicProException;
import org.selnorel.core.server.ServerContext;

public class LogicUtil {

    /**
     * Only builds and returns the exception; the caller decides whether to throw it.
     */
    public static AbstractLogicException error(int errorCode) {
        if (ServerContext.me().isDebug()) {
            return new LogicDevException(errorCode);
        } else {
            return new LogicProException(errorCode);
        }
    }

    public static AbstractLogicException error(int errorCode, String message) {
        if (ServerContext.me().isDebug()) {
            return new LogicDevException(errorCode, message);
        } else {
            return new LogicProException(errorCode, message);
        }
    }

    /**
     * Throws when the condition is true, so callers pass the failure condition, not the expected
     * one.
     */
    public static void isTrue(int errorCode, String message, boolean bool) {
        if (bool) {
            throw error(errorCode, message);
        }
    }

    public static void isTrue(int errorCode, boolean bool) {
        if (bool) {
            throw error(errorCode);
        }
    }

    /**
     * A logic exception yields its own code. Any other throwable is handed to the consumer, when
     * one is given, and maps to UNKNOWN_ERROR.
     */
    public static int getErrorCode(Throwable exception, Consumer<Throwable> consumer) {
        if (exception instanceof AbstractLogicException) {
            return ((AbstractLogicException) exception).getCode();
        } else {
            if (consumer != null) {
                consumer.accept(exception);
            }
            return ArtifactErrorCode.UNKNOWN_ERROR;
        }
    }

}
