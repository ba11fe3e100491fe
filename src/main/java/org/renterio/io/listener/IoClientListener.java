/*
 * Listens to document events and acts only on "aboutToCreate" and "aboutToRemove" for documents of
 * type "ioClient". Before creation it builds a name from the document title, runs an NXQL count to
 * see whether a live, non-proxy ioClient already has that name, and appends a sequence number on a
 * clash. The chosen name is handed on only through the event context property "destinationName".
 * Before removal it adapts the document to IoClient and asks IoService to delete each of its
 * environments.
 */
package org.renterio.io.listener;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.renterio.common.utils.IdUtils;
import org.renterio.ecm.core.api.ClientException;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.IterableQueryResult;
import org.renterio.ecm.core.event.Event;
import org.renterio.ecm.core.event.EventContext;
import org.renterio.ecm.core.event.EventListener;
import org.renterio.ecm.core.event.impl.DocumentEventContext;
import org.renterio.ecm.platform.uidgen.UIDSequencer;
import org.renterio.io.adapter.IoClient;
import org.renterio.io.adapter.IoEnvironment;
import org.renterio.io.service.IoService;
import org.renterio.runtime.api.Framework;

/**
 * Listener handling the creation and removal of Renterio Io clients
 */
public class IoClientListener implements EventListener {

    /**
     * Checked first in handleEvent so that unrelated events return before the context or document
     * is touched.
     */
    protected final List<String> EVENTS = Arrays.asList("aboutToCreate",
            "aboutToRemove");

    @Override
    public void handleEvent(Event event) throws ClientException {

        if(!EVENTS.contains(event.getName())) {
            return;
        }

        EventContext ctx = event.getContext();
        // Events whose context does not carry a source document are ignored.
        if(ctx instanceof DocumentEventContext) {
            DocumentEventContext docCtx = (DocumentEventContext) ctx;
            DocumentModel doc = docCtx.getSourceDocument();

            if(!"ioClient".equals(doc.getType())) {
                return;
            }

            switch (event.getName()) {
            case "aboutToCreate":
                handleAboutCreate(docCtx, doc);
                break;
            case "aboutToRemove":
                handleAboutRemove(docCtx, doc);
                break;
            }
        }
    }

    protected void handleAboutRemove(DocumentEventContext docCtx,
            DocumentModel doc)
    {
        IoClient client = doc.getAdapter(IoClient.class);
        // Removing Io Environment docs associated to the client to be removed
        for(IoEnvironment env : client.getEnvironments()) {
            Framework.getLocalService(IoService.class).deleteEnvironment(env);
        }
    }

    protected void handleAboutCreate(DocumentEventContext docCtx,
            DocumentModel doc)
    {
        String title = doc.getTitle();
        // The base name is derived from the title with "-" between words and capped at 24
        // characters, so two different long titles can yield the same base and need the clash
        // check below.
        String name = IdUtils.generateId(title, "-", true, 24);

        IterableQueryResult result = null;
        try {
            String query = String.format("SELECT COUNT(ecm:uuid)"
                    + " From Document"
                    + " WHERE ecm:primaryType = '%s'"
                    + " AND ecm:name = '%s'"
                    + " AND ecm:isCheckedInVersion = 0"
                    + " AND ecm:isProxy = 0",
                    "ioClient", name);

            // Only non-version, non-proxy ioClient documents are counted, so archived versions or
            // proxies with the same name do not count as a clash.
            result = docCtx.getCoreSession().queryAndFetch(query, "NXQL");

            if(result.size() > 0) {
                Map<String, Serializable> row = result.iterator().next();
                // The count comes back as a Long keyed by the exact select expression, so the key
                // must match the query text.
                long count = (Long) row.get("COUNT(ecm:uuid)");
                if (count > 0) {
                    // We got a conflict with another name
                    // Use the sequence system to get a new value
                    UIDSequencer uidSequencer = Framework.getLocalService(UIDSequencer.class);
                    // The sequence is keyed by the base name, so repeated clashes on one base get
                    // successive numbers; if the sequencer returns 3 for "acme", the name becomes
                    // "acme-3".
                    int id = uidSequencer.getNext(name);
                    name = name + "-" + id;
                }
            }
        } finally {
            // Closing in finally releases the query result even when the query or the cast throws.
            if (result != null) {
                result.close();
            }
        }

        docCtx.setProperty("destinationName", name);
    }

}
