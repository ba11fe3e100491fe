/* Stand-in for the platform's user manager: users held in memory. */
package org.renterio.ecm.platform.usermanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.renterio.ecm.core.api.DocumentModel;

public class UserManager {

    protected final Map<String, DocumentModel> users = new ConcurrentHashMap<>();

    public String getUserIdField() {
        return "user:username";
    }

    public DocumentModel getUserModel(String username) {
        return users.get(username);
    }

    public DocumentModel getBareUserModel() {
        return new DocumentModel(null, "/users", null, "user");
    }

    public DocumentModel createUser(DocumentModel user) {
        users.put((String) user.getPropertyValue(getUserIdField()), user);
        return user;
    }
}
