/*
 * Checked exception that carries only a message, passed unchanged to Exception.
 */
package com.calretro.rmisubstitute;

public class LocalException extends Exception {
	private static final long serialVersionUID = 1L;

	public LocalException(String string) {
		super(string);
	}

}
