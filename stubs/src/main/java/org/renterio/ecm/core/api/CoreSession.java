/*
 * Stand-in for the platform's repository session: one in-memory store per repository name, with
 * aboutToCreate and aboutToRemove sent to the registered listeners.
 */
package org.renterio.ecm.core.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renterio.ecm.core.api.security.ACP;
import org.renterio.ecm.core.event.Event;
import org.renterio.ecm.core.event.EventListener;
import org.renterio.ecm.core.event.impl.DocumentEventContext;

public class CoreSession {

    protected static final Map<String, Map<String, DocumentModel>> stores = new ConcurrentHashMap<>();

    protected static final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    protected final String repositoryName;

    protected final Map<String, DocumentModel> store;

    public CoreSession(String repositoryName) {
        this.repositoryName = repositoryName;
        store = stores.computeIfAbsent(repositoryName, k -> new TreeMap<>());
        synchronized (store) {
            if (store.isEmpty()) {
                store.put("/io", new DocumentModel(this, "/", "io", "Folder"));
                store.put("/io/clients", new DocumentModel(this, "/io", "clients", "Folder"));
            }
        }
    }

    public static void addListener(EventListener listener) {
        listeners.add(listener);
    }

    protected void fire(String name, DocumentModel doc) {
        DocumentEventContext ctx = new DocumentEventContext(this, doc);
        for (EventListener listener : listeners) {
            listener.handleEvent(new Event(name, ctx));
        }
        Serializable destination = ctx.getProperty("destinationName");
        if (destination != null) {
            doc.name = (String) destination;
        }
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public DocumentModel createDocumentModel(String parentPath, String name, String type) {
        return new DocumentModel(this, parentPath, name, type);
    }

    /**
     * Only aboutToCreate is sent here, while the platform's session also sends documentCreated
     * once the document is stored.
     */
    public synchronized DocumentModel createDocument(DocumentModel doc) {
        fire("aboutToCreate", doc);
        String path = doc.getPathAsString();
        if (!doc.parentPath.equals("/") && !store.containsKey(doc.parentPath)) {
            throw new ClientException("No parent " + doc.parentPath);
        }
        if (store.putIfAbsent(path, new DocumentModel(doc)) != null) {
            throw new ClientException("Already exists: " + path);
        }
        if ("ioClient".equals(doc.getType())) {
            store.put(path + "/environments", new DocumentModel(this, path, "environments", "Folder"));
        }
        return new DocumentModel(doc);
    }

    public DocumentModel getDocument(DocumentRef ref) {
        DocumentModel doc = store.get(ref.path());
        if (doc == null) {
            throw new ClientException("No document " + ref.path());
        }
        return new DocumentModel(doc);
    }

    public List<DocumentModel> getChildren(DocumentRef ref) {
        List<DocumentModel> children = new ArrayList<>();
        for (DocumentModel doc : store.values()) {
            if (doc.parentPath.equals(ref.path())) {
                children.add(new DocumentModel(doc));
            }
        }
        return children;
    }

    public void saveDocument(DocumentModel doc) {
        store.put(getDocument(doc.getRef()).getPathAsString(), new DocumentModel(doc));
    }

    public void setACP(DocumentRef ref, ACP acp, boolean overwrite) {
        // The overwrite flag is ignored and the whole ACP is replaced, whereas the platform merges
        // into the existing ACP when overwrite is false.
        store.get(ref.path()).acp = acp;
    }

    public synchronized void removeDocument(DocumentRef ref) {
        fire("aboutToRemove", getDocument(ref));
        store.keySet().removeIf(path -> path.equals(ref.path()) || path.startsWith(ref.path() + "/"));
    }

    /** Counts the documents matching the query's primary type and name conditions. */
    public IterableQueryResult queryAndFetch(String query, String language) {
        // Only primaryType and name equalities are read, and one count row is always returned,
        // unlike the platform, which runs the full query.
        Matcher type = Pattern.compile("ecm:primaryType = '([^']*)'").matcher(query);
        Matcher name = Pattern.compile("ecm:name = '([^']*)'").matcher(query);
        boolean hasType = type.find(), hasName = name.find();
        long count = store.values().stream()
                .filter(d -> !hasType || d.getType().equals(type.group(1)))
                .filter(d -> !hasName || d.getName().equals(name.group(1))).count();
        return new IterableQueryResult(List.of(Map.of("COUNT(ecm:uuid)", count)));
    }
}
