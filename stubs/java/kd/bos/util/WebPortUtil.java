// Stand-in for the platform's node role check: whether this node serves web requests ("web.node").
package kd.bos.util;

public final class WebPortUtil {

    private WebPortUtil() {
    }

    public static boolean isWebNode() {
        return Boolean.getBoolean("web.node");
    }
}
