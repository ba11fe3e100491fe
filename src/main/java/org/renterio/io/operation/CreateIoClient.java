/*
 * Automation operation that provisions a client: it makes sure a user account exists for the given
 * username, then creates an "ioClient" document under /io/clients with ReadWrite granted to that
 * user. Creation runs in an unrestricted session opened for that username. The transaction is then
 * committed and restarted, and the caller's session reads the client back. When asked, an
 * "ioEnvironment" child is created afterwards, named from the project name or username.
 */
package org.renterio.io.operation;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.renterio.ecm.automation.core.annotations.Context;
import org.renterio.ecm.automation.core.annotations.Operation;
import org.renterio.ecm.automation.core.annotations.OperationMethod;
import org.renterio.ecm.automation.core.annotations.Param;
import org.renterio.ecm.core.api.ClientException;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentRef;
import org.renterio.ecm.core.api.UnrestrictedSessionRunner;
import org.renterio.ecm.core.api.security.ACE;
import org.renterio.ecm.core.api.security.ACP;
import org.renterio.ecm.platform.usermanager.UserManager;
import org.renterio.io.NameValidationException;
import org.renterio.io.service.IoService;
import org.renterio.runtime.transaction.TransactionHelper;

/**
 * Create an Io Client
 */
@Operation(id = CreateIoClient.ID, category = "Io", label = "Create an Io Client", description = "Create a new Client for a dedicated user.")
public class CreateIoClient {

    public static final String ID = "Io.CreateClient";

    /**
     * Matches every character that is not a lowercase letter, digit or hyphen; applied after
     * lowercasing, "My App_2" becomes "myapp2".
     */
    public static final String ENV_REGEX = "[^a-z0-9\\-]";

    public static final Log log = LogFactory.getLog(CreateIoClient.class);

    @Context
    protected CoreSession session;

    @Context
    protected IoService ioService;

    @Context
    protected UserManager usrMg;

    @Param(name = "clientName")
    protected String clientName;

    @Param(name = "username")
    protected String username;

    @Param(name = "email", required = false)
    protected String email;

    @Param(name = "projectName", required = false)
    protected String projectName;

    @Param(name = "createEnvironment", required = false)
    protected boolean createEnvironment = false;

    @OperationMethod
    public DocumentModel run() throws ClientException {
        // A one-element array lets the anonymous runner hand its result back, since captured
        // locals must be effectively final.
        final DocumentRef[] clientRef = new DocumentRef[] { null };

        // Must run before the unrestricted runner, which opens its session as this username.
        createUserIfNeeded();

        final String repositoryName = session.getRepositoryName();
        // Create the client through an unrestricted runner and grant the ACL
        new UnrestrictedSessionRunner(repositoryName, username) {
            @Override
            public void run() throws ClientException {
                // Inside the runner, session is the runner's own unrestricted session, not the
                // operation's injected one.
                clientRef[0] = createClient(session).getRef();
            }
        }.runUnrestricted();

        // Commit and restart the transaction before reading the client document back
        TransactionHelper.commitOrRollbackTransaction();
        // Committing first makes the new client and its ACL visible to the caller's session before
        // the document is read back; the new transaction covers the read and the environment
        // creation.
        TransactionHelper.startTransaction();

        final DocumentModel client = session.getDocument(clientRef[0]);
        if(createEnvironment) {
            // Create the environment on behalf of the client user
            new UnrestrictedSessionRunner(repositoryName, username) {
                @Override
                public void run() throws ClientException {
                    // The stored document name is used to build the environment path, so the path
                    // follows the name the client actually got.
                    createEnvironment(session, client.getName());
                }
            }.runUnrestricted();
        }

        return client;
    }

    protected void createUserIfNeeded() throws ClientException {
        DocumentModel user = usrMg.getUserModel(username);

        // Only a missing user is created; an existing user keeps its company and email unchanged.
        if(user == null) {
            user = usrMg.getBareUserModel();
            user.setPropertyValue(usrMg.getUserIdField(), username);
            user.setPropertyValue("user:company", clientName);
            user.setPropertyValue("user:email", email);

            user = usrMg.createUser(user);
            // The assertion is only checked when the JVM runs with assertions enabled.
            assert(StringUtils.isNotBlank(user.getId()));
        }
    }

    protected DocumentModel createClient(CoreSession session)
            throws ClientException
    {
        // The parent folder /io/clients must already exist for createDocument to succeed.
        DocumentModel doc = session.createDocumentModel("/io/clients", clientName, "ioClient");
        doc.setPropertyValue("dc:title", clientName);
        doc = session.createDocument(doc);

        ACE ace = new ACE(username, "ReadWrite", true);
        ACP acp = doc.getACP();
        // The entry goes into the "local" ACL, which is created if the document has none.
        acp.getOrCreateACL("local").add(ace);
        session.setACP(doc.getRef(), acp, true);

        return doc;
    }

    protected void createEnvironment(CoreSession session, String clientName) {

        // Compute an environment name from the given project name
        String envName = projectName;
        // A blank or missing projectName falls back to the username.
        if (StringUtils.isBlank(envName)) {
            envName = username;
        }
        // For example, projectName "Demo App!" gives the environment name "demoapp".
        envName = envName.toLowerCase().
                replaceAll(ENV_REGEX, "");

        try {
            DocumentModel environment = session.createDocumentModel(
                    String.format("/io/clients/%s/environments", clientName),
                    envName, "ioEnvironment");
            environment.setPropertyValue("dc:title", envName);
            session.createDocument(environment);
        } catch (RuntimeException e) {
            // A name validation failure is not fatal: the client is returned
            // without an environment
            if (e instanceof NameValidationException) {
                // A name validation failure is swallowed here; only the transaction's rollback
                // flag is logged, and only at trace level.
                if (log.isTraceEnabled()) {
                    log.trace(String.format("Is transaction rollback: %s",
                            TransactionHelper.isTransactionMarkedRollback()));
                }
            } else {
                // Any other runtime failure propagates out of the runner and out of run.
                throw e;
            }
        }
    }
}
