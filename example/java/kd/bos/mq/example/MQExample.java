package kd.bos.mq.example;

import java.util.concurrent.locks.LockSupport;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.init.MQService;
import kd.bos.mq.rabbit.RabbitConsumer;
import kd.bos.mq.support.QueueManager;

/**
 * Does the host's part: starts the MQ service against the local broker, publishes two messages
 * of the arguments to demo/demo_queue and waits until DemoConsumer has handled them.
 */
public class MQExample {

    public static void main(String[] args) {
        System.setProperty("mq.server", System.getProperty("mq.server", "amqp://guest:guest@localhost:5672/%2f"));
        MQService service = new MQService();
        service.start();
        if (!service.isStarted()) {
            System.out.println("MQService did not start");
            System.exit(1);
        }
        RabbitConsumer consumer = (RabbitConsumer) QueueManager.getConsumers()
                .get(QueueManager.getRealQueueName("demo", "demo_queue"));
        while (consumer.getAckedCount() < 1) {
            LockSupport.parkNanos(100_000_000L);
        }
        long acked = consumer.getAckedCount();
        String text = String.join(" ", args);
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("demo", "demo_queue");
        try {
            publisher.publish(text + " 1");
            publisher.publish(text + " 2");
        } finally {
            publisher.close();
        }
        long deadline = System.currentTimeMillis() + 30000L;
        while (consumer.getAckedCount() < acked + 2 && System.currentTimeMillis() < deadline) {
            LockSupport.parkNanos(100_000_000L);
        }
        System.out.println("messages handled by DemoConsumer: " + (consumer.getAckedCount() - acked));
        System.exit(consumer.getAckedCount() >= acked + 2 ? 0 : 1);
    }
}
