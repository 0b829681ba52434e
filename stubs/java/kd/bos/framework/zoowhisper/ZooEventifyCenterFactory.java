// Stand-in for the platform's ZooEventifyCenterFactory: gives out the single in-memory ZooEventifyCenter
// of this process.
package kd.bos.framework.zoowhisper;

public class ZooEventifyCenterFactory {

    private static final ZooEventifyCenter CENTER = new ZooEventifyCenter();

    private ZooEventifyCenterFactory() {
    }

    public static ZooEventifyCenter getMessageCenter() {
        return CENTER;
    }
}
