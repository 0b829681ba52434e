package kd.bos.mq.support;

import java.util.Arrays;

import kd.bos.instance.Instance;

public class ConsumerSupport {

    private ConsumerSupport() {
    }

    /**
     * An app's queues are consumed here when this node deploys every app (no app list) or lists
     * the app.
     */
    public static boolean isNeedDeploy(String appid) {
        String[] appIds = Instance.getAppIds();
        return appIds == null || "*".equals(appid) || Arrays.asList(appIds).contains(appid);
    }
}
