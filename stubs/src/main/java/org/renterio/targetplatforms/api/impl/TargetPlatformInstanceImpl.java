/* Stand-in for the platform's target platform type. */
package org.renterio.targetplatforms.api.impl;

import org.renterio.targetplatforms.api.TargetPlatformInstance;

public class TargetPlatformInstanceImpl implements TargetPlatformInstance {

    public String name;

    @Override
    public String getName() {
        return name;
    }
}
