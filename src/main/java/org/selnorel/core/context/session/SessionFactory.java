/*
 * Builds a Session from a source object of type T.
 */
package org.selnorel.core.context.session;

public interface SessionFactory<T> {

	Session createSession(T t);

}
