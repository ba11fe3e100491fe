/* Stand-in for the platform's JSON factory provider. */
package org.renterio.ecm.core.io.marshallers.json;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.MappingJsonFactory;

public class JsonFactoryProvider {

    public static JsonFactory get() {
        return new MappingJsonFactory();
    }
}
