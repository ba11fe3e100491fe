/*
 * IoEtcdService over etcd's v2 keys API at the endpoint set in ETCD_ENDPOINT_PROPERTY_NAME. An
 * environment's unit lives under /io/units/<unit>, where its commands write "status"; each domain
 * is a key /io/domains/<domain> holding the unit name.
 */
package org.renterio.io.service;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.renterio.io.adapter.IoEnvironment;
import org.renterio.io.connect.IoConnectClient;
import org.renterio.runtime.api.Framework;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

public class IoEtcdServiceImpl implements IoEtcdService {

    /**
     * Returned by getEnvironmentStatus whenever etcd answers anything but 200, for example 404
     * when the unit has no status key yet or the key was removed.
     */
    public static final String UNKNOWN_STATUS = "unknown";

    @Override
    public void createEnvironment(IoEnvironment environment) {
        // The unit's techId key is written before the domain key that names the unit; because put
        // throws on a refused write, a failed unit write stops the domain from being written.
        put(unitKey(environment) + "/techId", environment.getTechId());
        setDomain(environment);
    }

    @Override
    public void setDomain(IoEnvironment environment) {
        put(domainKey(environment), unitName(environment));
    }

    @Override
    public void deleteDomain(IoEnvironment environment) {
        // The response is closed whatever its status, so deleting a domain key that is already
        // absent (404) is not an error, unlike a refused put.
        key(domainKey(environment)).delete(ClientResponse.class).close();
    }

    @Override
    public String getEnvironmentStatus(IoEnvironment environment) {
        ClientResponse response = key(unitKey(environment) + "/status").get(ClientResponse.class);
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            response.close();
            return UNKNOWN_STATUS;
        }
        // On 200 the etcd v2 body is {"node":{...,"value":...}} and the stored value comes back
        // unchanged; a body missing these fields throws JSONException rather than giving
        // UNKNOWN_STATUS.
        return new JSONObject(response.getEntity(String.class)).getJSONObject("node").getString("value");
    }

    protected String unitName(IoEnvironment environment) {
        // Takes the unitName parameter from IoServiceImpl's unit-name computation, using a new
        // IoServiceImpl on each call, so unit and domain keys use the same name as that
        // computation.
        return new IoServiceImpl().computeUnitNameCmdParameters(environment).getParameters().get("unitName");
    }

    protected String unitKey(IoEnvironment environment) {
        // Keys carry no leading slash because key() inserts them after "/v2/keys/".
        return "io/units/" + unitName(environment);
    }

    protected String domainKey(IoEnvironment environment) {
        return "io/domains/" + environment.getDomain();
    }

    protected WebResource key(String key) {
        // The endpoint property is read on every call, so a changed etcd endpoint applies to the
        // next request.
        return IoConnectClient.resource(Framework.getProperty(IoServiceImpl.ETCD_ENDPOINT_PROPERTY_NAME) + "/v2/keys/" + key);
    }

    protected void put(String key, String value) {
        ClientResponse response = key(key).type(MediaType.APPLICATION_FORM_URLENCODED_TYPE)
                .put(ClientResponse.class, "value=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
        int status = response.getStatus();
        response.close();
        // Any 3xx, 4xx or 5xx answer fails, and the response is closed before the throw.
        if (status >= 300) {
            throw new IllegalStateException("etcd refused " + key + ": " + status);
        }
    }
}
