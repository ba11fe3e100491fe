/* Stand-in for the platform's event: a name and its context. */
package org.renterio.ecm.core.event;

public class Event {

    protected final String name;

    protected final EventContext context;

    public Event(String name, EventContext context) {
        this.name = name;
        this.context = context;
    }

    public String getName() {
        return name;
    }

    public EventContext getContext() {
        return context;
    }
}
