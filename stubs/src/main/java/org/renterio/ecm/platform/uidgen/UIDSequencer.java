/* Stand-in for the platform's sequencer: counts from 1 for each key. */
package org.renterio.ecm.platform.uidgen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UIDSequencer {

    protected final Map<String, Integer> sequences = new ConcurrentHashMap<>();

    public int getNext(String key) {
        return sequences.merge(key, 1, Integer::sum);
    }
}
