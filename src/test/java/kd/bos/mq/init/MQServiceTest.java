package kd.bos.mq.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MQTestSupport;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.demo.DemoConsumer;
import kd.bos.mq.example.MQExample;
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

    @Test
    void unreachableBrokerIsRetriedThenTheProcessEnds() throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Dmq.server=amqp://guest:guest@localhost:1/%2f",
                "-Dmq.check.connection.max=2", MQExample.class.getName(), "x").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(255, process.waitFor());
        assertTrue(output.contains("MQ service connection failed 2 times"));
        assertFalse(output.contains("failed 3 times"));
    }
}
