package kd.bos.mq.fake;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MQTestSupport;
import kd.bos.mq.MessagePublisher;

class FakeMQTest {

    static {
        System.setProperty("lightweight.deploy", "true");
        // No broker answers here: start-up and messages must not need one.
        System.setProperty("mq.server", "amqp://guest:guest@127.0.0.1:1/%2f");
        System.setProperty("mqConfigFiles.config", "kd.bos.mq.fake.fake_test.xml");
    }

    @Test
    void messagesReachTheConsumerInProcessAndAreSettled() {
        MQTestSupport.start();
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("fake_test", "fake_test_queue");
        publisher.publish("ack");
        publisher.publish("discard");
        publisher.publish("deny");
        publisher.close();

        // A discarded message put back would come before the denied one.
        MQTestSupport.await(() -> FakeTestConsumer.deliveries.contains("deny:true"));
        assertEquals(List.of("ack:false", "deny:false", "deny:true", "discard:false"),
                FakeTestConsumer.deliveries.stream().sorted().toList());
    }
}
