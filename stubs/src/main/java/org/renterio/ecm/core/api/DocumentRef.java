/* Stand-in for the platform's document reference: a path. */
package org.renterio.ecm.core.api;

public record DocumentRef(String path) {
}
