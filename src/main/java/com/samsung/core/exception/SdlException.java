/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.samsung.core.exception;

public class SdlException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SdlException(String message) {
        super(message);
    }
}
