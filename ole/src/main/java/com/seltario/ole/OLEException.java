package com.seltario.ole;

/**
 * An OLE object could not be built, read or written.
 */
public class OLEException extends Exception {

	private static final long serialVersionUID = 1L;

	public static boolean flag;

	public OLEException(String message) {
		super(message);
	}

	public OLEException(Throwable cause) {
		super(cause);
	}

	public OLEException(String message, Throwable cause) {
		super(message, cause);
	}
}
