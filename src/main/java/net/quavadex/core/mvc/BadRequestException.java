/*
 * Unchecked exception carrying the reason a request was rejected.
 */
package net.quavadex.core.mvc;

/**
 * 请求异常
 */
public class BadRequestException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BadRequestException(String reason) {
		super(reason);
	}

}
