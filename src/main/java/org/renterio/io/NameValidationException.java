package org.renterio.io;

/** Thrown when a document name is refused. */
public class NameValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NameValidationException(String message) {
        super(message);
    }
}
