/*
 * Stand-in for the platform's command line executor: runs the shell line set in the property
 * "org.renterio.command.<name>", each #{parameter} replaced by its value.
 */
package org.renterio.ecm.platform.commandline.executor.api;

import java.io.IOException;
import java.util.Map;

import org.renterio.ecm.core.api.ClientException;
import org.renterio.runtime.api.Framework;

public class CommandLineExecutorService {

    public int execCommand(String name, CmdParameters parameters) throws CommandNotAvailable {
        String line = Framework.getProperty("org.renterio.command." + name);
        if (line == null) {
            throw new CommandNotAvailable("Unknown command: " + name);
        }
        for (Map.Entry<String, String> parameter : parameters.getParameters().entrySet()) {
            line = line.replace("#{" + parameter.getKey() + "}", parameter.getValue());
        }
        try {
            return new ProcessBuilder("sh", "-c", line).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start().waitFor();
        } catch (IOException | InterruptedException e) {
            throw new ClientException(name + " failed: " + e);
        }
    }
}
