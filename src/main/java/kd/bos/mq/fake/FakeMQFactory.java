package kd.bos.mq.fake;

import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.DirectMQFactory;

/**
 * The MQFactory and QueueDeclare of type "fakemq", used for every region of a lightweight
 * deployment: messages go to in-memory queues of this process, with no broker.
 */
public class FakeMQFactory extends DirectMQFactory {

    @Override
    protected MessagePublisher publisher(String region, String realQueueName) {
        return new FakePublisher(region, realQueueName);
    }

    @Override
    public Consumer getConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef,
            MessageConsumer mc) {
        return new FakeConsumer(region, queueName, queueDef, consumerDef, mc);
    }
}
