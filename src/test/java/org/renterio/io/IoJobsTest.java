package org.renterio.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;
import org.renterio.connect.ConnectServer;
import org.renterio.runtime.Launcher;
import org.renterio.runtime.api.Framework;

public class IoJobsTest {

    static final String ENV = "/io/clients/jobs/environments/demoapp";

    @BeforeClass
    public static void start() throws Exception {
        Launcher.init();
        int port = ConnectServer.start(0, Path.of("stubs/connect-data.json")).getAddress().getPort();
        Framework.getProperties().setProperty("org.renterio.connect.url", "http://127.0.0.1:" + port + "/connect/");
        Framework.getProperties().setProperty("org.renterio.io.registry.url", "http://127.0.0.1:" + port + "/v1/repositories/%s/tags/%s");
    }

    @Test
    public void environmentLifecycle() {
        assertEquals("/io/clients/jobs Jobs", Launcher.run("Io.CreateClient clientName=Jobs username=bob projectName=Demo App! createEnvironment=true"));
        assertEquals("/io/clients/jobs-1 Jobs", Launcher.run("Io.CreateClient clientName=Jobs username=ann"));
        assertTrue(Launcher.run("create " + ENV).contains("application=sales-app"));
        assertTrue(Launcher.run("start " + ENV).contains("platform=7.10 expectedStatus=STARTED currentStatus=STARTING percent=20"));
        assertEquals("started", Launcher.run("status " + ENV));
        Launcher.run("stop " + ENV);
        assertEquals("stopped", Launcher.run("status " + ENV));
        assertTrue(Launcher.run("update " + ENV + " application=legacy-app").startsWith(ENV));
        assertTrue(Launcher.run("start " + ENV).contains("lower than 5.9.5"));
        assertEquals("stopped", Launcher.run("status " + ENV));
        Launcher.run("delete " + ENV);
        assertEquals("unknown", Launcher.run("status " + ENV));
    }

    @Test
    public void connect() {
        assertTrue(Launcher.run("projects").startsWith("sales-app"));
        assertEquals("false", Launcher.run("available 9.1"));
        assertTrue(Launcher.run("Io.TargetPlatform symbolicName=sales-app").contains("\"version\":\"7.10\""));
    }
}
