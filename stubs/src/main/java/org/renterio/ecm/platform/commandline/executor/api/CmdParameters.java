/* Stand-in for the platform's command parameters. */
package org.renterio.ecm.platform.commandline.executor.api;

import java.util.HashMap;
import java.util.Map;

public class CmdParameters {

    protected final Map<String, String> parameters = new HashMap<>();

    public void addNamedParameter(String name, String value) {
        parameters.put(name, value);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
