package org.renterio.io.adapter;

import org.renterio.ecm.core.api.DocumentModel;

/** Status of an environment's unit, as read from etcd. */
public class IoEnvironmentStatus {

    protected final DocumentModel doc;

    protected final String status;

    public IoEnvironmentStatus(DocumentModel doc, String status) {
        this.doc = doc;
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
