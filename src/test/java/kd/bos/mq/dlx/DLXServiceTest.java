package kd.bos.mq.dlx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import kd.bos.mq.MQTestSupport;
import kd.bos.mq.RecordingConsumer;
import kd.bos.mq.support.MessageSerde;
import kd.bos.rabbitmq.RabbitmqFactory;

class DLXServiceTest {

    @Test
    void discardedMessageLandsInTheSameQueueOnTheDlxServer() throws Exception {
        System.setProperty("mq.dlx.enable", "true");
        System.setProperty("mq.dlx.server", "amqp://guest:guest@localhost:5672/dlx");
        System.setProperty("mqConfigFiles.config", "kd.bos.mq.test_queues.xml");
        MQTestSupport.start();
        try (Channel dlx = RabbitmqFactory.getConnection("mq.dlx.server").createChannel()) {
            dlx.queueDelete("test_queue");
            dlx.queueDeclare("test_queue", true, false, false, Map.of("x-max-length", 1000000));
            RecordingConsumer.publish("test", "test_queue", "discard-dlx", "ack-dlx");
            MQTestSupport.await(() -> RecordingConsumer.received.contains("ack-dlx"));
            GetResponse response = null;
            for (int i = 0; i < 100 && response == null; i++) {
                Thread.sleep(50);
                response = dlx.basicGet("test_queue", true);
            }
            assertEquals("discard-dlx", MessageSerde.get().decode(response.getBody()).getBody());
            assertEquals(0, dlx.queueDeclarePassive("test_queue").getMessageCount());
        }
    }
}
