// Stand-in for the platform's SaasLayer: returns the configuration entries registered for a ConfigSense.
// Here they come from the system properties "saas.config.<SenseName>" and "saas.domains.config.<SenseName>",
// split on newlines or commas, trimmed, blanks dropped.
package kd.bos.config;

import java.util.Arrays;

public class SaasLayer {

    private SaasLayer() {
    }

    public static String[] getConfigByType(ConfigSense sense) {
        return readList("saas.config." + sense.name());
    }

    public static String[] getConfigByDomains(ConfigSense sense) {
        return readList("saas.domains.config." + sense.name());
    }

    private static String[] readList(String property) {
        String value = System.getProperty(property);
        if (value == null) {
            return new String[0];
        }
        return Arrays.stream(value.split("[,\\r\\n]+"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toArray(String[]::new);
    }
}
