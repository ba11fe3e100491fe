/* Stand-in for the platform's access control list. */
package org.renterio.ecm.core.api.security;

import java.util.ArrayList;

public class ACL extends ArrayList<ACE> {

    private static final long serialVersionUID = 1L;
}
