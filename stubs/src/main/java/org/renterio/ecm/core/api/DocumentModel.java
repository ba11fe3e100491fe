/* Stand-in for the platform's document: type, name, path, properties and ACP, held in memory. */
package org.renterio.ecm.core.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.renterio.ecm.core.api.security.ACP;

public class DocumentModel {

    protected final CoreSession session;

    protected final String parentPath;

    protected String name;

    protected final String type;

    protected final String id;

    protected final Map<String, Serializable> properties;

    protected ACP acp = new ACP();

    public DocumentModel(CoreSession session, String parentPath, String name, String type) {
        this.session = session;
        this.parentPath = parentPath;
        this.name = name;
        this.type = type;
        // Every model gets an id when built, even one never created, whereas the platform assigns
        // the id on creation.
        this.id = UUID.randomUUID().toString();
        this.properties = new HashMap<>();
    }

    /** A copy whose properties can change apart from the original's. */
    public DocumentModel(DocumentModel other) {
        session = other.session;
        parentPath = other.parentPath;
        name = other.name;
        type = other.type;
        id = other.id;
        properties = new HashMap<>(other.properties);
        acp = other.acp;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getPathAsString() {
        return parentPath.endsWith("/") ? parentPath + name : parentPath + "/" + name;
    }

    public DocumentRef getRef() {
        return new DocumentRef(getPathAsString());
    }

    public String getTitle() {
        return (String) properties.get("dc:title");
    }

    public Serializable getPropertyValue(String key) {
        return properties.get(key);
    }

    public void setPropertyValue(String key, Serializable value) {
        properties.put(key, value);
    }

    public ACP getACP() {
        return acp;
    }

    public CoreSession getCoreSession() {
        return session;
    }

    /**
     * A new adapter is built through its DocumentModel constructor on every call, instead of
     * through registered adapter factories.
     */
    public <T> T getAdapter(Class<T> type) {
        try {
            return type.getConstructor(DocumentModel.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new ClientException("No adapter " + type.getName() + ": " + e);
        }
    }
}
