package kd.bos.mq;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;
import java.util.concurrent.locks.LockSupport;

import com.rabbitmq.client.Channel;

import kd.bos.mq.init.MQService;
import kd.bos.rabbitmq.RabbitmqFactory;

/**
 * Starts the MQ service as the host does, against the local broker, and reads the broker's queues.
 */
public final class MQTestSupport {

    private MQTestSupport() {
    }

    public static void start() {
        String vhost = System.getenv().getOrDefault("MQ_TEST_VHOST", "%2f");
        System.setProperty("mq.server", System.getProperty("mq.server", "amqp://guest:guest@localhost:5672/" + vhost));
        System.setProperty("mq.check.connection.max", "3");
        MQService service = new MQService();
        service.start();
        assertTrue(service.isStarted());
    }

    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "condition not met in time");
            LockSupport.parkNanos(50_000_000L);
        }
    }

    /**
     * Ready messages of a queue on the broker.
     */
    public static long messageCount(String queue) throws Exception {
        try (Channel channel = RabbitmqFactory.getConnection("mq.server").createChannel()) {
            return channel.queueDeclarePassive(queue).getMessageCount();
        }
    }
}
