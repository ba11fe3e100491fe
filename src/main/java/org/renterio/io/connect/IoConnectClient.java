package org.renterio.io.connect;

import org.renterio.connect.connector.http.ConnectUrlConfig;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;

/** Shared HTTP client for Connect and the other servers Io talks to. */
public class IoConnectClient {

    /** Target platform of a project, by symbolic name, under the Connect base URL. */
    public static final String TARGET_PLATFORM_ENDPOINT = ConnectUrlConfig.getRegistrationBaseUrl() + "target-platforms/%s";

    protected static final Client client = Client.create();

    public static WebResource resource(String url) {
        return client.resource(url);
    }
}
