package org.selnorel.core.exception;

/**
 * Logic exception with a numeric code that skips stack capture, so throwing it costs less.
 */
public class LogicProException extends AbstractLogicException {

	private static final long serialVersionUID = 7500560411330776848L;

	/**
	 * Constructs an {@code LogicProException} with the specified detail message.
	 *
	 * @param msg the detail message
	 */
	public LogicProException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	/**
	 * Constructs an {@code LogicProException}.
	 */
	public LogicProException(int code) {
		this.code = code;
	}

	// 不收集堆栈信息
	@Override
	public Throwable fillInStackTrace() {
		return this;
	}

}
