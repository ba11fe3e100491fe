/* Stand-in for the platform's Connect URL settings. */
package org.renterio.connect.connector.http;

import org.renterio.runtime.api.Framework;

public class ConnectUrlConfig {

    public static String getRegistrationBaseUrl() {
        return Framework.getProperty("org.renterio.connect.url");
    }
}
