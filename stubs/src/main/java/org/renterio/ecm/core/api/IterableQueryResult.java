/* Stand-in for the platform's query result: rows held in memory. */
package org.renterio.ecm.core.api;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IterableQueryResult implements Iterable<Map<String, Serializable>> {

    protected final List<Map<String, Serializable>> rows;

    public IterableQueryResult(List<Map<String, Serializable>> rows) {
        this.rows = rows;
    }

    public long size() {
        return rows.size();
    }

    @Override
    public Iterator<Map<String, Serializable>> iterator() {
        return rows.iterator();
    }

    /**
     * This does nothing in the stub, whereas the platform's result frees the query's resources
     * when closed.
     */
    public void close() {
    }
}
