package kd.bos.mq.support.partition;

import java.util.ArrayList;
import java.util.List;

import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.init.MQAppGroupListener;

/**
 * Dynamic queues of the cluster, kept in zk under &lt;cluster&gt;/mq/queuemeta: each child key is
 * an entry region@#name@#appid.
 */
public class QueueMetaManager {

    private static final Log logger = LogFactory.getLog(QueueMetaManager.class);

    private static final String QUEUE_META_NODE = Instance.getClusterName() + "/mq/queuemeta";

    private static volatile boolean started;

    private QueueMetaManager() {
    }

    private static ZooEventifyCenter center() {
        return ZooEventifyCenterFactory.getMessageCenter();
    }

    /**
     * Watches the entries: on a change the regions are set up again, as on an app-group change,
     * so a new entry's queue is declared and, where this node deploys its appid, consumed.
     */
    public static void startQueueMetaManage() {
        if (started) {
            return;
        }
        started = true;
        center().addWatch("configUrl", QUEUE_META_NODE, (key, value) -> {
            logger.info("mq queue meta changed: " + key + "=" + value);
            new MQAppGroupListener().onAppGroupChanged();
        });
    }

    /**
     * @return the list of entries region@#name@#appid
     */
    public static Object getQueueMeta(String key) {
        return new ArrayList<>(center().getChildren("configUrl", QUEUE_META_NODE).keySet());
    }
}
