package org.renterio.io.connect;

import org.renterio.targetplatforms.api.TargetPackage;
import org.renterio.targetplatforms.api.TargetPlatformInstance;

/** Target platform of a Connect project, as Connect gives it. */
public class TargetPlatformInformation {

    public String version;

    public TargetPlatformInstance platform;

    public TargetPackage targetPackage;

    public String getVersion() {
        return version;
    }
}
