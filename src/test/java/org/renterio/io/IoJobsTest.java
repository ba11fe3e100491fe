package org.renterio.io;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.renterio.connect.ConnectServer;
import org.renterio.ecm.core.api.ClientException;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentRef;
import org.renterio.ecm.core.api.security.ACE;
import org.renterio.ecm.core.event.Event;
import org.renterio.ecm.core.event.impl.DocumentEventContext;
import org.renterio.ecm.platform.usermanager.UserManager;
import org.renterio.io.adapter.IoEnvironment;
import org.renterio.io.listener.IoClientListener;
import org.renterio.io.service.IoService;
import org.renterio.io.service.IoServiceImpl;
import org.renterio.runtime.Launcher;
import org.renterio.runtime.api.Framework;

public class IoJobsTest {

    /**
     * The environment that environmentLifecycle creates for client "Jobs" and project "Demo App!".
     */
    static final String ENV = "/io/clients/jobs/environments/demoapp";

    /**
     * Connect base URL with its trailing slash, kept so badConnectAnswerAndUnknownCommandAreLogged
     * can restore the property.
     */
    static String connect;

    static IoService io;

    @BeforeClass
    public static void start() throws Exception {
        Launcher.init();
        // Port 0 lets the system choose a free port, which is then read back from the server's
        // address.
        int port = ConnectServer.start(0, Path.of("stubs/connect-data.json")).getAddress().getPort();
        connect = "http://127.0.0.1:" + port + "/connect/";
        // IoConnectClient.TARGET_PLATFORM_ENDPOINT is fixed when that class first loads, so the
        // Connect URL must be set before any Io code is reached.
        Framework.getProperties().setProperty("org.renterio.connect.url", connect);
        Framework.getProperties().setProperty("org.renterio.io.registry.url", "http://127.0.0.1:" + port + "/v1/repositories/%s/tags/%s");
        io = Framework.getLocalService(IoService.class);
    }

    static DocumentModel doc(String path) {
        // Each call makes a new session, but sessions on one repository share a store, so this
        // returns a copy of the latest saved document.
        return new CoreSession(Launcher.REPOSITORY).getDocument(new DocumentRef(path));
    }

    static int etcd(String key) throws Exception {
        URL url = new URL(Framework.getProperty(IoServiceImpl.ETCD_ENDPOINT_PROPERTY_NAME) + "/v2/keys/io/" + key);
        // Only the response code is used: 200 when the key exists and 404 when it does not.
        return ((HttpURLConnection) url.openConnection()).getResponseCode();
    }

    /** Makes a client with one environment registered in etcd; gives the environment's path. */
    static String environment(String client, String project) {
        Launcher.run("Io.CreateClient clientName=" + client + " username=u" + client + " projectName=" + project + " createEnvironment=true");
        // The path assumes the client's folder is its lower-cased name and the environment is
        // named after the raw project, which holds for the one-word lower-case projects passed
        // here.
        String path = "/io/clients/" + client.toLowerCase() + "/environments/" + project;
        Launcher.run("create " + path);
        return path;
    }

    @Test
    public void environmentLifecycle() {
        assertEquals("/io/clients/jobs Jobs", Launcher.run("Io.CreateClient clientName=Jobs username=bob projectName=Demo App! createEnvironment=true"));
        // A second client with the same name gets "-1" and a third gets "-2"; each printed line is
        // the path and then the title.
        assertEquals("/io/clients/jobs-1 Jobs", Launcher.run("Io.CreateClient clientName=Jobs username=ann"));
        assertEquals("/io/clients/jobs-2 Jobs", Launcher.run("Io.CreateClient clientName=Jobs username=ann"));
        assertTrue(Launcher.run("create " + ENV).contains("application=sales-app"));
        // Start records the platform Connect gives for the project, expects STARTED and reports
        // STARTING at 20 percent.
        assertTrue(Launcher.run("start " + ENV).contains("platform=7.10 expectedStatus=STARTED currentStatus=STARTING percent=20"));
        assertEquals("started", Launcher.run("status " + ENV));
        Launcher.run("stop " + ENV);
        assertEquals("stopped", Launcher.run("status " + ENV));
        Launcher.run("delete " + ENV);
        // After delete the unit's status key is gone, so getEnvironmentStatus falls back to
        // "unknown".
        assertEquals("unknown", Launcher.run("status " + ENV));
    }

    @Test
    public void createClientKeepsUserGrantsAndNamesFromUsername() {
        Launcher.run("Io.CreateClient clientName=Kept username=kim");
        // A second client for the same user keeps the company set by the first client and still
        // grants the user ReadWrite. With no project name, its environment is named after the
        // username.
        Launcher.run("Io.CreateClient clientName=Other username=kim createEnvironment=true");
        assertEquals("Kept", Framework.getLocalService(UserManager.class).getUserModel("kim").getPropertyValue("user:company"));
        assertTrue(doc("/io/clients/other").getACP().getOrCreateACL("local").contains(new ACE("kim", "ReadWrite", true)));
        assertEquals("ioEnvironment", doc("/io/clients/other/environments/kim").getType());
    }

    @Test
    public void listenerCleansEachEnvironmentOnRemoveAndLeavesOtherEvents() throws Exception {
        String env = environment("Gone", "a");
        Launcher.run("start " + env);
        // The adapter is taken before removal because the document no longer exists afterwards.
        IoEnvironment environment = doc(env).getAdapter(IoEnvironment.class);
        // Removing the client fires aboutToRemove, and the listener must clean up each environment
        // so its status reads "unknown".
        Launcher.run("remove /io/clients/gone");
        assertEquals("unknown", io.getEnvironmentStatus(environment).getStatus());
        CoreSession session = new CoreSession(Launcher.REPOSITORY);
        // Events other than the removal, here documentCreated on an ioClient and aboutToCreate on
        // a Folder, must leave destinationName unset so that nothing gets renamed.
        for (String[] event : new String[][] { { "documentCreated", "ioClient" }, { "aboutToCreate", "Folder" } }) {
            DocumentEventContext ctx = new DocumentEventContext(session, session.createDocumentModel("/io/clients", "jobs", event[1]));
            new IoClientListener().handleEvent(new Event(event[0], ctx));
            assertNull(ctx.getProperty("destinationName"));
        }
    }

    @Test
    public void refusedStartsRunNothingAndKeepStatuses() throws Exception {
        for (String version : List.of("6.0", "10.1.2", "5.9.5")) {
            assertTrue(version.matches(IoServiceImpl.VERSION_REGEX));
        }
        // 5.9.5 is accepted but 5.9.6 and 5.8 are not, which shows the check is more than a plain
        // numeric floor.
        assertFalse("5.8".matches(IoServiceImpl.VERSION_REGEX) || "5.9.6".matches(IoServiceImpl.VERSION_REGEX));
        String env = environment("Refused", "r");
        Launcher.run("stop " + env);
        for (String application : List.of("legacy-app", "preview-app", "draft-app")) {
            Launcher.run("update " + env + " application=" + application);
            IoEnvironment environment = doc(env).getAdapter(IoEnvironment.class);
            // Each refused application must throw before anything runs, leaving the expected
            // status STOPPED and the etcd status "stopped".
            assertThrows(ClientException.class, () -> io.startEnvironment(environment));
            assertEquals("STOPPED", environment.getDocument().getPropertyValue("io:expectedStatus"));
            assertEquals("stopped", io.getEnvironmentStatus(environment).getStatus());
        }
    }

    @Test
    public void unitNameIsAfterFirstUnderscore() throws Exception {
        // This document is never created: stopEnvironment works from the techId alone, and the
        // unit name is what follows the first underscore, so io_unit_1 gives unit_1.
        DocumentModel doc = new CoreSession(Launcher.REPOSITORY).createDocumentModel("/x", "y", "ioEnvironment");
        doc.setPropertyValue("io:techId", "io_unit_1");
        io.stopEnvironment(doc.getAdapter(IoEnvironment.class));
        assertEquals(200, etcd("units/unit_1/status"));
    }

    @Test
    public void updateMovesChangedDomainAndRegeneratesClid() throws Exception {
        String env = environment("Moves", "m");
        String first = Launcher.run("update " + env + " domain=moved");
        assertEquals(200, etcd("domains/moved"));
        // The old key was the default domain "<environment>-<client>", here m-moves, and it must
        // be deleted when the domain moves.
        assertEquals(404, etcd("domains/m-moves"));
        String same = Launcher.run("update " + env + " domain=moved");
        assertEquals(200, etcd("domains/moved"));
        // Repeating the same domain changes nothing, clid included.
        assertEquals(first, same);
        // Pulls the clid value out of the printed properties.
        String clid = first.replaceAll(".* clid=(\\S+).*", "$1");
        // A new application regenerates the clid as a fresh random value.
        assertFalse(Launcher.run("update " + env + " application=legacy-app").contains(clid));
        // An application Connect does not know leaves no applicationId, and a blank applicationId
        // gives a null clid.
        assertTrue(Launcher.run("update " + env + " application=nope").contains("applicationId=null clid=null"));
    }

    @Test
    public void connect() {
        assertTrue(Launcher.run("projects").startsWith("sales-app"));
        assertEquals("true", Launcher.run("available 7.10"));
        assertEquals("false", Launcher.run("available 9.1"));
        // The target platform is looked up by symbolic name, which is why getTargetPlatform is
        // given "sales-app".
        assertEquals("7.10", io.getTargetPlatform("sales-app").getVersion());
        assertTrue(Launcher.run("Io.TargetPlatform symbolicName=sales-app").contains("\"version\":\"7.10\""));
    }

    @Test
    public void badConnectAnswerAndUnknownCommandAreLogged() {
        // With "?" appended, the project-list request reaches the target-platforms path, which
        // answers with an object where a list is expected; projects must then print nothing.
        Framework.getProperties().setProperty("org.renterio.connect.url", connect + "target-platforms/sales-app?");
        assertEquals("", Launcher.run("projects"));
        Framework.getProperties().setProperty("org.renterio.connect.url", connect);
        // With the startCleaner command line removed, delete must still not print an error.
        Object line = Framework.getProperties().remove("org.renterio.command.startCleaner");
        assertFalse(Launcher.run("delete " + environment("Unknown", "u")).startsWith("error"));
        Framework.getProperties().put("org.renterio.command.startCleaner", line);
    }
}
