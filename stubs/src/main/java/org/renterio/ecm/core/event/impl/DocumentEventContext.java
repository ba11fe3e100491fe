/* Stand-in for the platform's event context about one document. */
package org.renterio.ecm.core.event.impl;

import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.event.EventContext;

public class DocumentEventContext extends EventContext {

    protected final DocumentModel source;

    public DocumentEventContext(CoreSession session, DocumentModel source) {
        super(session);
        this.source = source;
    }

    public DocumentModel getSourceDocument() {
        return source;
    }
}
