// Stand-in for the platform's configuration access: values are system properties, and
// setProperty plays the config center pushing a change to the listeners of that key.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** The system property as an int; defaultValue when unset or not a number. */
    public static int getInteger(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }

    /** Stand-in member: sets the system property, then calls the key's listeners with the new value. */
    public static void setProperty(String key, String value) {
        System.setProperty(key, value);
        List<ConfigurationChangeListener> listeners = LISTENERS.get(key);
        if (listeners != null) {
            for (ConfigurationChangeListener listener : listeners) {
                listener.onChange(key, value);
            }
        }
    }
}
