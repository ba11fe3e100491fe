/* Stand-in for the platform's runtime: a registry of services and settings. */
package org.renterio.runtime.api;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class Framework {

    protected static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    protected static final Properties properties = new Properties();

    public static <T> void registerService(Class<T> type, T service) {
        services.put(type, service);
    }

    public static <T> T getLocalService(Class<T> type) {
        return type.cast(services.get(type));
    }

    public static Properties getProperties() {
        return properties;
    }

    public static String getProperty(String name) {
        return properties.getProperty(name);
    }

    public static String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    public static boolean isTestModeSet() {
        return Boolean.parseBoolean(getProperty("org.renterio.runtime.testmode"));
    }
}
