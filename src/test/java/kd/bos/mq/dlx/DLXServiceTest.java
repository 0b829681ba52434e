package kd.bos.mq.dlx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import kd.bos.context.RequestContext;
import kd.bos.mq.MQTestSupport;
import kd.bos.mq.RecordingConsumer;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.rabbitmq.RabbitmqFactory;

class DLXServiceTest {

    @BeforeAll
    static void start() {
        System.setProperty("mq.dlx.enable", "true");
        System.setProperty("mq.dlx.server", "amqp://guest:guest@localhost:5672/dlx");
        System.setProperty("mqConfigFiles.config", "kd.bos.mq.test_queues.xml");
        MQTestSupport.start();
    }

    @Test
    void discardedMessageLandsInTheSameQueueOnTheDlxServer() throws Exception {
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

    @Test
    void concurrentSendsToAFreshDlxQueueAllLand() throws Exception {
        ExecutorService workers = Executors.newFixedThreadPool(4);
        try (Channel dlx = RabbitmqFactory.getConnection("mq.dlx.server").createChannel()) {
            for (int round = 0; round < 10; round++) {
                dlx.queueDelete("test_autoack");
                DLXRabbitDLXProducer producer = new DLXRabbitDLXProducer("test", "test_autoack");
                List<Callable<Object>> sends = Collections.nCopies(4, () -> {
                    producer.send(new Message("dead", RequestContext.get()));
                    return null;
                });
                for (Future<Object> send : workers.invokeAll(sends)) {
                    send.get();
                }
                MQTestSupport.await(() -> messageCount(dlx, "test_autoack") == 4);
            }
        } finally {
            workers.shutdown();
        }
    }

    private static long messageCount(Channel channel, String queue) {
        try {
            return channel.queueDeclarePassive(queue).getMessageCount();
        } catch (Exception e) {
            return -1;
        }
    }
}
