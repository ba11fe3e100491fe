/*
 * Lists a client's environments by reading the children of the folder at the client's path plus
 * "/environments" in the client document's own session. Each child of type ioEnvironment is
 * wrapped in the IoEnvironment adapter, and any other child is skipped, so an empty folder gives
 * an empty list.
 */
package org.renterio.io.adapter;

import java.util.ArrayList;
import java.util.List;

import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentRef;

/** Adapter of an "ioClient" document, whose environments lie in its "environments" folder. */
public class IoClient {

    protected final DocumentModel doc;

    public IoClient(DocumentModel doc) {
        this.doc = doc;
    }

    public List<IoEnvironment> getEnvironments() {
        List<IoEnvironment> environments = new ArrayList<>();
        for (DocumentModel child : doc.getCoreSession().getChildren(new DocumentRef(doc.getPathAsString() + "/environments"))) {
            if ("ioEnvironment".equals(child.getType())) {
                environments.add(child.getAdapter(IoEnvironment.class));
            }
        }
        return environments;
    }
}
