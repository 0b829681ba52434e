// Stand-in for the platform's Instance: facts about this running node, read from system properties on
// every call (cluster.name, instance.id, lightweight.deploy, app.split, app.ids, instance.paused,
// web.mservice.inone).
package kd.bos.instance;

import java.util.Arrays;

public class Instance {

    private Instance() {
    }

    public static String getClusterName() {
        return System.getProperty("cluster.name", "cluster");
    }

    public static String getInstanceId() {
        return System.getProperty("instance.id", "instance-" + ProcessHandle.current().pid());
    }

    public static boolean isLightWeightDeploy() {
        return Boolean.getBoolean("lightweight.deploy");
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("app.split");
    }

    /** The app ids of this node from "app.ids" (comma list, trimmed, blanks dropped); null when unset. */
    public static String[] getAppIds() {
        String value = System.getProperty("app.ids");
        if (value == null) {
            return null;
        }
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toArray(String[]::new);
    }

    public static boolean isPausedServiceByMonitor() {
        return Boolean.getBoolean("instance.paused");
    }

    public static boolean isWebMserviceInOne() {
        return Boolean.getBoolean("web.mservice.inone");
    }
}
