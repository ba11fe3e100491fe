/*
 * Adapter of an "ioEnvironment" document; its values live in the document's "io:" properties. The
 * techId ("io_" and the document id, which no other environment shares) and the domain
 * ("<environment>-<client>") are given once, when first adapted.
 */
package org.renterio.io.adapter;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.renterio.connect.data.ConnectProject;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.io.connect.TargetPlatformInformation;
import org.renterio.io.service.Statuses;

public class IoEnvironment {

    protected final DocumentModel doc;

    public IoEnvironment(DocumentModel doc) {
        this.doc = doc;
        if (get("techId") == null) {
            set("techId", "io_" + doc.getId());
            set("domain", doc.getName() + "-" + doc.getPathAsString().split("/")[3]);
        }
    }

    protected String get(String name) {
        return (String) doc.getPropertyValue("io:" + name);
    }

    protected void set(String name, Serializable value) {
        doc.setPropertyValue("io:" + name, value);
    }

    public String getTechId() {
        return get("techId");
    }

    public String getDomain() {
        return get("domain");
    }

    public String getApplication() {
        return get("application");
    }

    public String getApplicationId() {
        return get("applicationId");
    }

    public String getClid() {
        return get("clid");
    }

    public void setApplicationId(String applicationId) {
        set("applicationId", applicationId);
    }

    /** Records the project as the application and gives the CLID that follows from it. */
    public void setProject(ConnectProject project) {
        set("application", project.getSymbolicName());
        setApplicationId(project.getUuid());
        updateClid();
    }

    public void updateClid() {
        set("clid", StringUtils.isBlank(getApplicationId()) ? null : UUID.randomUUID().toString());
    }

    public void setCurrentPlatform(TargetPlatformInformation platform) {
        set("platform", platform.getVersion());
    }

    public void setExpectedStatus(Statuses status) {
        set("expectedStatus", status.name());
    }

    public void setCurrentStatus(Statuses status, int percent) {
        set("currentStatus", status.name());
        set("percent", percent);
    }

    public DocumentModel getDocument() {
        return doc;
    }
}
