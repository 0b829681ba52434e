package kd.bos.mq.pigeon;

import kd.bos.instance.Instance;

/**
 * The MQFactory of type "pigeon": messages are kept in the pigeon store.
 */
public class PigeonmqFactory {

    /**
     * The store's vhost: the cluster's name.
     */
    public static String getVhost() {
        return Instance.getClusterName();
    }
}
