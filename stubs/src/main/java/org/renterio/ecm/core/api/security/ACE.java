/* Stand-in for the platform's access control entry. */
package org.renterio.ecm.core.api.security;

public record ACE(String username, String permission, boolean granted) {
}
