/* Stand-in for the platform's access control policy: named ACLs. */
package org.renterio.ecm.core.api.security;

import java.util.LinkedHashMap;
import java.util.Map;

public class ACP {

    protected final Map<String, ACL> acls = new LinkedHashMap<>();

    public ACL getOrCreateACL(String name) {
        return acls.computeIfAbsent(name, k -> new ACL());
    }
}
