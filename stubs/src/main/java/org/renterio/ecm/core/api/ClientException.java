/* Stand-in for the platform's unchecked client error. */
package org.renterio.ecm.core.api;

public class ClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ClientException(String message) {
        super(message);
    }
}
