/* Stand-in for the platform's error for an unknown command. */
package org.renterio.ecm.platform.commandline.executor.api;

public class CommandNotAvailable extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandNotAvailable(String message) {
        super(message);
    }
}
