/*
 * Automation operation that looks up target platform information for a Studio project's symbolic
 * name through IoService and returns it serialized as a JSON string.
 */
package org.renterio.io.operation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.codehaus.jackson.JsonGenerator;
import org.renterio.ecm.automation.core.annotations.Context;
import org.renterio.ecm.automation.core.annotations.Operation;
import org.renterio.ecm.automation.core.annotations.OperationMethod;
import org.renterio.ecm.automation.core.annotations.Param;
import org.renterio.ecm.core.io.marshallers.json.JsonFactoryProvider;
import org.renterio.io.service.IoService;

@Operation(id = TargetPlatform.ID, category = "Io", label = "Get the target platform's definition for a specific Studio project")
public class TargetPlatform {

    public static final String ID = "Io.TargetPlatform";

    @Context
    protected IoService ioService;

    @Param(name = "symbolicName")
    protected String symbolicName;

    @OperationMethod
    public String run() throws IOException {

        try (OutputStream output = new ByteArrayOutputStream()) {
            // The generator is closed in its own try so its buffered output is flushed into the
            // stream before toString reads it.
            try (JsonGenerator generator = JsonFactoryProvider.get().createJsonGenerator(output)) {
                generator.writeObject(ioService.getTargetPlatform(symbolicName));
            }

            // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
            return output.toString();
        }
    }
}
