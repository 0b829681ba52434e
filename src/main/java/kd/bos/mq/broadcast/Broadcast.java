package kd.bos.mq.broadcast;

import kd.bos.extension.ExtensionFactory;
import kd.bos.mq.support.QueueManager;

/**
 * Carries broadcasts between the instances of the cluster; one implementation per MQ type, found
 * through the ExtensionFactory by the type of region "broadcast".
 */
public abstract class Broadcast {

    public static Broadcast _$getBroadcast() {
        return ExtensionFactory.getExtensionFacotry(Broadcast.class).getExtension(QueueManager.getMQType("broadcast"));
    }

    public abstract void registerBroadcastConsumer();

    public abstract void broadcastMessage(byte[] message);

    public abstract void broadcastMessage(String appid, byte[] message);
}
