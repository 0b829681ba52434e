// Stand-in for the platform's settings lookup: a system property, else the environment variable.
package kd.bos.util;

public final class SystemProperties {

    private SystemProperties() {
    }

    public static String getWithEnv(String key) {
        String value = System.getProperty(key);
        return value != null ? value : System.getenv(key);
    }
}
