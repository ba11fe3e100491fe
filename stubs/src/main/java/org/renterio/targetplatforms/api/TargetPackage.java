/* Stand-in for the platform's target platform type. */
package org.renterio.targetplatforms.api;

public interface TargetPackage {

    String getName();
}
