package kd.bos.mq.pigeon;

import java.util.ServiceLoader;

import kd.bos.instance.Instance;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.DirectMQFactory;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;

/**
 * The MQFactory and QueueDeclare of type "pigeon": messages are kept in the pigeon store.
 */
public class PigeonmqFactory extends DirectMQFactory {

    /**
     * The store's vhost: the cluster's name.
     */
    public static String getVhost() {
        return Instance.getClusterName();
    }

    /**
     * The first store configuration ServiceLoader finds.
     */
    static IStoreDbConfig getStoreDbConfig() {
        return ServiceLoader.load(IStoreDbConfig.class).findFirst().orElseThrow();
    }

    @Override
    protected MessagePublisher publisher(String region, String realQueueName) {
        return new PigeonPublisher(region, realQueueName);
    }

    @Override
    public Consumer getConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef,
            MessageConsumer mc) {
        return new PigeonConsumer(region, queueName, queueDef, consumerDef, mc);
    }
}
