/*
 * Abstract entry point for creating message publishers: simple ones, ones partitioned by a
 * PartitionStrategy, and internal variants keyed by an appid or a real queue name. The static
 * get() lazily builds one shared MQCreateFactory. It must be a subtype, since it is returned as
 * the MQFactory instance. The same object then goes to every later caller, because nothing shown
 * resets the field.
 */
package kd.bos.mq;

import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.MQCreateFactory;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class MQFactory {

    /**
     * Volatile so that the double-checked lock in get() gives threads that read it without locking
     * a fully constructed instance.
     */
    private static volatile MQCreateFactory mqCreateFactory = null;
    
    public abstract MessagePublisher createSimplePublisher(String region, String queue);
    
    public abstract MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy partitionStrategy);
    
    @SdkInternal
    public abstract MessagePublisher $createPublisherWithAppid(String region, QueueDef queueDef, String appid);
    
    @SdkInternal
    public abstract MessagePublisher $createPublisherWithRealQueueName(String region, String realQueueName);
    
    /**
     * 得到MQ实例。
     * 
     * @return 返回MQ服务。
     */
    public static MQFactory get() {
        if (mqCreateFactory == null) {
            synchronized (MQFactory.class) {
                // Checked again inside the lock because another thread may have created the
                // factory while this one waited; without it, two instances could be built.
                if (mqCreateFactory == null) {
                    initFactory();
                }
            }
        }
        return mqCreateFactory;
    }
    
    private static void initFactory() {
        mqCreateFactory = new MQCreateFactory();
    }

    
}
