package kd.bos.mq.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MQTestSupport;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.demo.DemoConsumer;
import kd.bos.mq.rabbit.RabbitConsumer;
import kd.bos.mq.support.QueueManager;

class MQServiceTest {

    @Test
    void publishedMessageReachesItsConfiguredConsumerAndIsAcked() throws Exception {
        MQTestSupport.start();
        RabbitConsumer consumer = (RabbitConsumer) QueueManager.getConsumers().get("demo_queue");
        assertInstanceOf(DemoConsumer.class, consumer.getMessageConsumer());
        MQTestSupport.await(() -> consumer.getAckedCount() >= 1);
        long acked = consumer.getAckedCount();

        MessagePublisher publisher = MQFactory.get().createSimplePublisher("demo", "demo_queue");
        publisher.publish("hello");
        publisher.close();

        MQTestSupport.await(() -> consumer.getAckedCount() == acked + 1);
        assertEquals(0, MQTestSupport.messageCount("demo_queue"));
    }
}
