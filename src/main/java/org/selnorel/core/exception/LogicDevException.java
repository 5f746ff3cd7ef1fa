package org.selnorel.core.exception;

/**
 * Logic exception that carries a numeric code, set by every constructor, beside an optional
 * message.
 */
public class LogicDevException extends AbstractLogicException {

	private static final long serialVersionUID = -4465677405631244005L;

	/**
	 * Constructs an {@code LogicDevException} with the specified detail message.
	 *
	 * @param msg
	 *            the detail message
	 */
	public LogicDevException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	/**
	 * Constructs an {@code LogicDevException}.
	 */
	public LogicDevException(int code) {
		// Keeps the default message of the parent type and stores only the code.
		this.code = code;
	}

}
