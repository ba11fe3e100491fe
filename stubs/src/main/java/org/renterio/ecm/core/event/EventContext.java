/* Stand-in for the platform's event context: a session and properties. */
package org.renterio.ecm.core.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.renterio.ecm.core.api.CoreSession;

public class EventContext {

    protected final CoreSession session;

    protected final Map<String, Serializable> properties = new HashMap<>();

    public EventContext(CoreSession session) {
        this.session = session;
    }

    public CoreSession getCoreSession() {
        return session;
    }

    public Serializable getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Serializable value) {
        properties.put(key, value);
    }
}
