/* Stand-in for the platform's Connect project. */
package org.renterio.connect.data;

public class ConnectProject extends AbstractJSONSerializableData {

    private String symbolicName;

    private String uuid;

    public String getSymbolicName() {
        return symbolicName;
    }

    public String getUuid() {
        return uuid;
    }
}
