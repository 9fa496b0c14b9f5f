package com.gd.magic;

/**
 * Stand-in for the Magic framework's exception (the framework is not served by any registry).
 */
public class MagicException extends RuntimeException {

	public MagicException(String message) {
		super(message);
	}

	public MagicException(String message, Throwable cause) {
		super(message, cause);
	}

	public MagicException(Throwable cause) {
		super(cause);
	}
}
