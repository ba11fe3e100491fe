/*
 * Implements IoService over three backends: IoEtcdService for environment creation, domains and
 * status; the command line executor for stopping, starting and cleaning an environment's unit; and
 * HTTP calls to Connect and a container registry for projects, target platforms and image tags.
 * Starting checks the target platform version, image availability and CLID, in that order, before
 * any command runs. Updates move the domain and regenerate the CLID when the application changes
 * or key fields are blank. A lazily built static ObjectMapper decodes target-platform JSON.
 */
package org.renterio.io.service;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.renterio.connect.connector.http.ConnectUrlConfig;
import org.renterio.connect.data.AbstractJSONSerializableData;
import org.renterio.connect.data.ConnectProject;
import org.renterio.ecm.core.api.ClientException;
import org.renterio.ecm.platform.commandline.executor.api.CmdParameters;
import org.renterio.ecm.platform.commandline.executor.api.CommandLineExecutorService;
import org.renterio.ecm.platform.commandline.executor.api.CommandNotAvailable;
import org.renterio.io.adapter.IoEnvironment;
import org.renterio.io.adapter.IoEnvironmentStatus;
import org.renterio.io.connect.IoConnectClient;
import org.renterio.io.connect.TargetPlatformInformation;
import org.renterio.runtime.api.Framework;
import org.renterio.targetplatforms.api.TargetPackage;
import org.renterio.targetplatforms.api.TargetPlatformInstance;
import org.renterio.targetplatforms.api.impl.TargetPackageImpl;
import org.renterio.targetplatforms.api.impl.TargetPlatformInstanceImpl;

public class IoServiceImpl implements IoService {

    public static final int _1 = 1;

    private static final Log log = LogFactory.getLog(IoServiceImpl.class);

    /**
     * Renterio Configuration property key for the etcd endpoint
     */
    public static final String ETCD_ENDPOINT_PROPERTY_NAME = "org.renterio.io.etcd.endpoint";

    /**
     * Renterio Configuration property key for the container registry's tag URL format
     */
    public static final String REGISTRY_URL_PROPERTY_NAME = "org.renterio.io.registry.url";

    /**
     * Command line command responsible for starting an Io environment
     */
    public static final String START_ENV_COMMAND = "startEnvironment";

    /**
     * Command line command responsible for stopping an Io environment
     */
    public static final String STOP_ENV_COMMAND = "stopEnvironment";

    /**
     * Command line command responsible for cleaning an Io environment
     */
    public static final String START_CLEANER_COMMAND = "startCleaner";

    /**
     * Accepts major.minor or major.minor.patch when the major part is a single character other
     * than 1 to 5 or has two or more digits, plus exactly "5.9.5": "6.0", "10.1.2" and "5.9.5"
     * pass, while "5.8" and "5.9.6" fail.
     */
    public static final String VERSION_REGEX = "^(?:(?:[^12345]{1}|\\d{2,})\\.(?:\\d+)(?:\\.(?:\\d+))?|5\\.9\\.5)$";

    /**
     * Static and built on first use, so all instances share one mapper.
     */
    protected static ObjectMapper objectMapper;

    @Override
    public void createEnvironment(IoEnvironment environment) {
        // By default, the first available Connect project is populated in the environment
        List<ConnectProject> projects = getAvailableConnectProjects();
        // With no projects (test mode or a failed fetch), the environment is created without a
        // project.
        if (projects.size() > 0) {
            environment.setProject(projects.get(0));
        }
        IoEtcdService ies = Framework.getLocalService(IoEtcdService.class);
        ies.createEnvironment(environment);
    }

    /**
     * Computes Systemd unit name and etcd parameters for Io units
     *
     * @param environment The Io environment concerned
     * @return The parameters structure needed to be passed to cles endpoints
     */
    protected CmdParameters computeUnitNameCmdParameters(IoEnvironment environment) {
        String techId = environment.getTechId();
        // The unit name is the part of techId after the first underscore: "abc_def_1" gives
        // "def_1"; with no underscore, indexOf returns -1 and the whole techId is used.
        String unitName = techId.substring(techId.indexOf("_") + 1);
        CmdParameters parameters = new CmdParameters();
        parameters.addNamedParameter("unitName", unitName);
        parameters.addNamedParameter("etcdEndpoint", Framework.getProperty(ETCD_ENDPOINT_PROPERTY_NAME));
        return parameters;
    }

    @Override
    public void startEnvironment(IoEnvironment environment) {
        TargetPlatformInformation tp = getTargetPlatform(environment.getApplication());
        if (tp == null) {
            throw new ClientException("Unable to get the target platform of " + environment.getApplication());
        }

        // Each check throws before any command runs, so a rejected start leaves the running unit
        // and the stored statuses untouched.
        if (!tp.getVersion().matches(VERSION_REGEX)) {
            throw new ClientException("Target platform version is lower than 5.9.5: " + tp.getVersion());
        }

        if (!checkPlatformAvailability(tp.getVersion())) {
            throw new ClientException("Target platform " + tp.getVersion() + " is not available.");
        }

        if (StringUtils.isBlank(environment.getClid())) {
            throw new ClientException("Something went wrong with your instance registration. Edit it to solve the problem.");
        }

        try {
            CommandLineExecutorService cles = Framework.getLocalService(CommandLineExecutorService.class);
            // The same parameters serve both the stop and start commands, so both target one unit.
            CmdParameters parameters = computeUnitNameCmdParameters(environment);

            // Stop current unit if already running
            cles.execCommand(STOP_ENV_COMMAND, parameters);

            // set expected platform
            environment.setCurrentPlatform(tp);
            // set expected status
            environment.setExpectedStatus(Statuses.STARTED);
            // reset current status
            environment.setCurrentStatus(Statuses.STARTING, 20);

            // Expected platform and statuses are recorded before this call; if a command is
            // unavailable a ClientException tells the caller, which then does not save them.
            cles.execCommand(START_ENV_COMMAND, parameters);
        } catch (CommandNotAvailable e) {
            log.error(e, e);
            throw new ClientException(e.getMessage());
        }
    }

    @Override
    public void deleteEnvironment(IoEnvironment environment) {
        CommandLineExecutorService cles = Framework.getLocalService(CommandLineExecutorService.class);
        CmdParameters parameters = computeUnitNameCmdParameters(environment);
        // Run the cleaner command for the environment unit
        try {
            // Deletion here only runs the cleaner command; an unavailable command is logged rather
            // than thrown, so a caller such as a removal listener goes on.
            cles.execCommand(START_CLEANER_COMMAND, parameters);
        } catch (CommandNotAvailable e) {
            log.error(e, e);
        }
    }

    @Override
    public void stopEnvironment(IoEnvironment environment) {
        try {
            // The expected status is recorded before the stop command; if the command is
            // unavailable a ClientException tells the caller, which then does not save it.
            environment.setExpectedStatus(Statuses.STOPPED);
            CommandLineExecutorService cles = Framework.getLocalService(CommandLineExecutorService.class);
            CmdParameters parameters = computeUnitNameCmdParameters(environment);
            cles.execCommand(STOP_ENV_COMMAND, parameters);
        } catch (CommandNotAvailable e) {
            log.error(e, e);
            throw new ClientException(e.getMessage());
        }
    }

    @Override
    public void updateEnvironment(IoEnvironment oldEnvironment, IoEnvironment newEnvironment) {
        IoEtcdService etcdService = Framework.getLocalService(IoEtcdService.class);

        String oldDomain = oldEnvironment.getDomain();
        String oldApplication = oldEnvironment.getApplication();
        String oldApplicationId = oldEnvironment.getApplicationId();

        String newDomain = newEnvironment.getDomain();
        String newApplication = newEnvironment.getApplication();
        String techId = newEnvironment.getTechId();

        log.debug("Updating environment: " + techId + "\nDomain: " + newDomain);

        // The new domain is registered in etcd before the old one is deleted.
        if (!oldDomain.equals(newDomain)) {
            etcdService.setDomain(newEnvironment);
            etcdService.deleteDomain(oldEnvironment);
        }

        // Set a new CLID for all new referenced Studio application (<=> connect projects)
        boolean hasBlankField = StringUtils.isBlank(oldApplication) || StringUtils.isBlank(oldApplicationId) || StringUtils.isBlank(newEnvironment.getClid());

        // StringUtils.equals treats two nulls as equal; the CLID is also regenerated when the old
        // application, old applicationId or new CLID is blank.
        if (!StringUtils.equals(oldApplication, newApplication) ||
            hasBlankField) {
            log.debug("Regenerate CLID for environment: " + techId);
            List<ConnectProject> projects = getAvailableConnectProjects();

            // Reset applicationId
            newEnvironment.setApplicationId(null);

            // There is no break, so if several projects share the symbolic name the last one wins;
            // if none matches, no project is set and applicationId stays null.
            for (ConnectProject project : projects) {
                if (project.getSymbolicName().equals(newApplication)) {
                    newEnvironment.setProject(project);
                }
            }

            // Runs after the project is set, so the CLID reflects the chosen project, or none.
            newEnvironment.updateClid();
        }
    }

    @Override
    public IoEnvironmentStatus getEnvironmentStatus(IoEnvironment environment) {
        IoEtcdService etcdService = Framework.getLocalService(IoEtcdService.class);
        String environmentStatus = etcdService.getEnvironmentStatus(environment);
        return new IoEnvironmentStatus(environment.getDocument(), environmentStatus);
    }

    @Override
    public List<ConnectProject> getAvailableConnectProjects() {
        // In test mode no network call is made.
        if (Framework.isTestModeSet()) {
            return Collections.emptyList();
        }

        final WebResource r = IoConnectClient.resource(ConnectUrlConfig.getRegistrationBaseUrl() + "getAvailableProjectsForRegistration");
        List<ConnectProject> result = new ArrayList<ConnectProject>();
        try {
            // The response body must be a JSON array; each element is loaded as a ConnectProject.
            JSONArray array = new JSONArray(r.get(String.class));
            for (int i = 0; i < array.length(); i++) {
                JSONObject ob = (JSONObject) array.get(i);
                result.add(AbstractJSONSerializableData.loadFromJSON(ConnectProject.class, ob));
            }
        } catch (JSONException | UniformInterfaceException e) {
            log.info("Unable to get available connect project (" + r.getURI().toString() + "): " + e.getMessage());
            log.debug(e, e);
        }
        return result;
    }

    @Override
    public TargetPlatformInformation getTargetPlatform(String projectId) {
        final WebResource r = IoConnectClient.resource(String.format(IoConnectClient.TARGET_PLATFORM_ENDPOINT, projectId));

        TargetPlatformInformation res = null;
        ClientResponse response = r.get(ClientResponse.class);
        try {
            // The body is decoded whatever the HTTP status; on an IOException the failure is
            // logged and null is returned.
            res = getObjectMapper().readValue(response.getEntityInputStream(), TargetPlatformInformation.class);
        } catch (IOException e) {
            log.warn(response, e);
        }
        return res;
    }

    @Override
    public boolean checkPlatformAvailability(String targetPlatformVersion) {
        Client client = Client.create();
        // Asks the container registry set in REGISTRY_URL_PROPERTY_NAME (by default the public
        // quay.io one) whether the nuxeoio/iocontainer image has a tag equal to the version.
        String resource = String.format(Framework.getProperty(REGISTRY_URL_PROPERTY_NAME, "https://quay.io/v1/repositories/%s/tags/%s"), "nuxeoio/iocontainer", targetPlatformVersion);
        ClientResponse res = client.resource(resource).get(ClientResponse.class);
        res.close();
        client.destroy();

        // Any status other than 200 counts as unavailable.
        if (res.getStatus() != Response.Status.OK.getStatusCode()) {
            log.info("Trying to get an unknown container: " + targetPlatformVersion);
            return false;
        }
        return true;
    }

    protected static synchronized ObjectMapper getObjectMapper() {
        if (objectMapper == null) {
            SimpleModule module = new SimpleModule(IoServiceImpl.class.getName(), Version.unknownVersion());
            // These mappings let Jackson build concrete classes where TargetPlatformInformation
            // declares interface types.
            module.addAbstractTypeMapping(TargetPlatformInstance.class, TargetPlatformInstanceImpl.class);
            module.addAbstractTypeMapping(TargetPackage.class, TargetPackageImpl.class);
            objectMapper = new ObjectMapper();
            objectMapper.registerModule(module);
        }
        return objectMapper;
    }


}
