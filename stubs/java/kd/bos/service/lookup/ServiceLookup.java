// Stand-in for the platform's service lookup: the app ids deployed on this node, from a system property.
package kd.bos.service.lookup;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ServiceLookup {

    private ServiceLookup() {
    }

    /** Comma list in system property "system.appids"; empty when unset. */
    public static Set<String> getSystemAppIds() {
        Set<String> ids = new LinkedHashSet<>();
        String value = System.getProperty("system.appids");
        if (value != null) {
            for (String id : value.split(",")) {
                String trimmed = id.trim();
                if (!trimmed.isEmpty()) {
                    ids.add(trimmed);
                }
            }
        }
        return ids;
    }
}
