/*
 * Unchecked base for logic errors; code has no setter here, so it stays 0 unless a subclass
 * assigns it.
 */
package org.selnorel.core.exception;

/**
 * 逻辑异常基类，code为错误码
 */
public abstract class AbstractLogicException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	protected int code;

	public AbstractLogicException() {
		super();
	}

	public AbstractLogicException(String msg) {
		super(msg);
	}

	public int getCode() {
		return code;
	}

}
