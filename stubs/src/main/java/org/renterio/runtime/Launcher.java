/*
 * Stand-in for the platform host that loads the plug-in: it registers the services and the
 * listener with the settings in io.properties, then runs one typed job a line from standard input.
 */
package org.renterio.runtime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.renterio.ecm.automation.core.annotations.Context;
import org.renterio.ecm.automation.core.annotations.Operation;
import org.renterio.ecm.automation.core.annotations.OperationMethod;
import org.renterio.ecm.automation.core.annotations.Param;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentRef;
import org.renterio.ecm.platform.commandline.executor.api.CommandLineExecutorService;
import org.renterio.ecm.platform.uidgen.UIDSequencer;
import org.renterio.ecm.platform.usermanager.UserManager;
import org.renterio.io.adapter.IoEnvironment;
import org.renterio.io.listener.IoClientListener;
import org.renterio.io.operation.CreateIoClient;
import org.renterio.io.operation.TargetPlatform;
import org.renterio.io.service.IoEtcdService;
import org.renterio.io.service.IoEtcdServiceImpl;
import org.renterio.io.service.IoService;
import org.renterio.io.service.IoServiceImpl;
import org.renterio.runtime.api.Framework;

public class Launcher {

    public static final String REPOSITORY = "default";

    protected static final List<Class<?>> OPERATIONS = List.of(CreateIoClient.class, TargetPlatform.class);

    protected static final List<String> FIELDS = List.of("techId", "domain", "application", "applicationId", "clid",
            "platform", "expectedStatus", "currentStatus", "percent");

    protected static boolean started;

    public static void main(String[] args) throws IOException {
        init();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            if (!line.isBlank()) {
                System.out.println(run(line.trim()));
            }
        }
    }

    public static synchronized void init() throws IOException {
        if (started) {
            return;
        }
        try (InputStream settings = Launcher.class.getResourceAsStream("/io.properties")) {
            Framework.getProperties().load(settings);
        }
        Framework.registerService(IoService.class, new IoServiceImpl());
        Framework.registerService(IoEtcdService.class, new IoEtcdServiceImpl());
        Framework.registerService(CommandLineExecutorService.class, new CommandLineExecutorService());
        Framework.registerService(UIDSequencer.class, new UIDSequencer());
        Framework.registerService(UserManager.class, new UserManager());
        CoreSession.addListener(new IoClientListener());
        started = true;
    }

    /** Runs one job and gives what it printed, or the error's message. */
    public static String run(String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        CoreSession session = new CoreSession(REPOSITORY);
        IoService io = Framework.getLocalService(IoService.class);
        try {
            switch (words[0]) {
            case "remove":
                session.removeDocument(new DocumentRef(rest));
                return "removed " + rest;
            case "projects":
                return io.getAvailableConnectProjects().stream().map(p -> p.getSymbolicName() + " " + p.getUuid())
                        .collect(Collectors.joining("\n"));
            case "available":
                return String.valueOf(io.checkPlatformAvailability(rest));
            case "status":
                return io.getEnvironmentStatus(environment(session, rest)).getStatus();
            case "update":
                String[] pathAndValues = rest.split("\\s+", 2);
                DocumentModel old = session.getDocument(new DocumentRef(pathAndValues[0]));
                DocumentModel changed = new DocumentModel(old);
                values(pathAndValues.length > 1 ? pathAndValues[1] : "").forEach((k, v) -> changed.setPropertyValue("io:" + k, v));
                io.updateEnvironment(old.getAdapter(IoEnvironment.class), changed.getAdapter(IoEnvironment.class));
                return save(session, changed);
            case "create", "start", "stop", "delete":
                IoEnvironment environment = environment(session, rest);
                switch (words[0]) {
                case "create" -> io.createEnvironment(environment);
                case "start" -> io.startEnvironment(environment);
                case "stop" -> io.stopEnvironment(environment);
                default -> io.deleteEnvironment(environment);
                }
                return save(session, environment.getDocument());
            default:
                return operation(words[0], values(rest), session);
            }
        } catch (Exception e) {
            return "error: " + e.getMessage();
        }
    }

    protected static IoEnvironment environment(CoreSession session, String path) {
        return session.getDocument(new DocumentRef(path)).getAdapter(IoEnvironment.class);
    }

    protected static String save(CoreSession session, DocumentModel doc) {
        session.saveDocument(doc);
        return doc.getPathAsString() + FIELDS.stream().map(f -> " " + f + "=" + doc.getPropertyValue("io:" + f))
                .collect(Collectors.joining());
    }

    /** Reads "name=value ..." where a value runs to the next " name=". */
    protected static Map<String, String> values(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(.*?)(?=\\s+\\w+=|$)").matcher(text);
        while (m.find()) {
            values.put(m.group(1), m.group(2));
        }
        return values;
    }

    protected static String operation(String id, Map<String, String> values, CoreSession session) throws Exception {
        for (Class<?> type : OPERATIONS) {
            if (!type.getAnnotation(Operation.class).id().equals(id)) {
                continue;
            }
            Object operation = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getDeclaredFields()) {
                field.setAccessible(true);
                Param param = field.getAnnotation(Param.class);
                if (field.isAnnotationPresent(Context.class)) {
                    field.set(operation, field.getType() == CoreSession.class ? session : Framework.getLocalService(field.getType()));
                } else if (param != null && values.containsKey(param.name())) {
                    String value = values.get(param.name());
                    field.set(operation, field.getType() == boolean.class ? (Object) Boolean.parseBoolean(value) : value);
                } else if (param != null && param.required()) {
                    throw new IllegalArgumentException("Missing parameter " + param.name());
                }
            }
            for (Method method : type.getMethods()) {
                if (method.isAnnotationPresent(OperationMethod.class)) {
                    try {
                        Object result = method.invoke(operation);
                        return result instanceof DocumentModel doc ? doc.getPathAsString() + " " + doc.getTitle() : String.valueOf(result);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof Exception cause ? cause : e;
                    }
                }
            }
        }
        throw new IllegalArgumentException("Unknown job " + id);
    }
}
