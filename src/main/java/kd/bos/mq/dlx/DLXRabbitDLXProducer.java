/*
 * Publishes encoded messages to a RabbitMQ queue on the server chosen for a region, declaring that
 * queue with a length cap before the first publish. send opens a fresh channel each time, runs the
 * one-time declare under a lock on the shared flag, then publishes persistently through the
 * default exchange. getChannel resolves the connection on every call, and dlxQueueDeclare reads
 * durability and capacity from the queue definition. A declare conflict over the length limit is
 * absorbed rather than failing the send.
 */
package kd.bos.mq.dlx;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;
import kd.bos.rabbitmq.RabbitmqFactory;

/**
 * 带有DLX(Dead Letter Exchange)的DLXProducer
 */
public class DLXRabbitDLXProducer implements DLXProducer {
    private String queueName;
    private String region;
    /**
     * Set on the first send, so each producer instance declares its queue at most once; other
     * sends wait on it until that declare has completed.
     */
    private AtomicBoolean declared = new AtomicBoolean();

    protected DLXRabbitDLXProducer(String region, String queueName) {
        this.region = region;
        this.queueName = queueName;
    }

    @Override
    public void send(Message message) {
        byte[] body = MessageSerde.get().encode(message);
        // The channel is closed when the try block ends, whether the publish succeeds or throws.
        try (Channel channel = getChannel(region)) {
            synchronized (declared) {
                if (declared.compareAndSet(false, true)) {
                    dlxQueueDeclare(channel);
                }
            }
            AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties().builder();
            // Delivery mode 2 marks the message as persistent.
            builder.deliveryMode(2);
            AMQP.BasicProperties props = builder.build();
            // The empty exchange name is the default exchange, which routes the message to the
            // queue named by the routing key, here queueName.
            channel.basicPublish("", queueName, props, body);
        } catch (Exception e) {
            // Channel, declare and publish failures all surface as a KDException; encoding runs
            // before the try, so its exceptions pass through unwrapped.
            throw new KDException(e, BosErrorCode.rabbitmqException, "send message error");
        }
    }

    /**
     * 创建RabbitMQ Channel.
     *
     * @param region 区域
     *
     * @return Rabbit MQ的Channel对象.
     *
     * @throws IOException 创建Channel失败
     */
    public static Channel getChannel(String region) throws IOException {
        String serverKey = DLXConfig.getDLXServerKey(region);

        Connection connection = RabbitmqFactory.getConnection(serverKey);
        return connection.createChannel();
    }

    private void dlxQueueDeclare(Channel channel) {
        Map<String, Object> args = new HashMap<String, Object>(8);
        //特别注意：mq原始队列为空，输入真实队列名称
        QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName("", queueName);
        boolean duration = queueDef.isDuration();
        try {
            //原始队列容量
            int maxLength = queueDef.getMaxQueueLength();
            // Caps capacity at one million: 0 or a negative value becomes 1000000, as does
            // 2000000, while 5000 is kept unchanged.
            if (maxLength <= 0 || maxLength > 1000000) {
                maxLength = 1000000;
            }
            args.put("x-max-length", maxLength);
            channel.queueDeclare(queueName, duration, false, false, args);
        } catch (Exception e) {
            if (e.getCause() != null && e.getCause() instanceof ShutdownSignalException) {
                ShutdownSignalException sse = (ShutdownSignalException) e.getCause();
                if (sse != null && sse.getMessage() != null) {
                    // A declare that disagrees with the existing queue's x-max-length is not
                    // raised; if the existing queue had no limit ("current is none") it is deleted
                    // and declared again with the cap, otherwise the existing queue is left as it
                    // is.
                    if (sse.getMessage().indexOf("inequivalent arg 'x-max-length'") > 0) {
                        try {
                            if (sse.getMessage().indexOf("but current is none") > 0) {
                                channel.queueDelete(queueName);
                                channel.queueDeclare(queueName, duration, false, false, args);
                            }
                        } catch (Exception e1) {
                            // Failures of the delete or redeclare are only logged, and the method
                            // then returns normally.
                            ExceptionLogger.log("queueDeclare", e1);
                        }
                        return;
                    }
                }
            }
            // Any other declare failure propagates, and send wraps it again in its own
            // KDException.
            throw new KDException(e, BosErrorCode.rabbitmqException);
        }
    }
}
