/* Stand-in for the platform's unrestricted runner: runs with a session on the same repository. */
package org.renterio.ecm.core.api;

public abstract class UnrestrictedSessionRunner {

    protected CoreSession session;

    protected UnrestrictedSessionRunner(String repositoryName, String originatingUser) {
        session = new CoreSession(repositoryName);
    }

    public abstract void run() throws ClientException;

    public void runUnrestricted() throws ClientException {
        run();
    }
}
