/*
 * A checked exception that carries the message of a failed Base64 decode.
 */
package cz.galrirex.security;

/**
 * Thrown by Base64.decode for input that is not Base64.
 */
public class Base64DecoderException extends Exception {
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String s) {
		super(s);
	}
}
