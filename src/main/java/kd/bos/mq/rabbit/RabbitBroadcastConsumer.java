package kd.bos.mq.rabbit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastItem;

/**
 * Runs each received BroadcastItem's static method, unless this instance sent it without
 * broadcastContainSelf, then acks it; a failing method is logged.
 */
public class RabbitBroadcastConsumer extends DefaultConsumer {

    private static final Log logger = LogFactory.getLog(RabbitBroadcastConsumer.class);

    public RabbitBroadcastConsumer(Channel channel) {
        super(channel);
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
            throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
            BroadcastItem item = (BroadcastItem) in.readObject();
            if (item.isBroadcastContainSelf() || !Instance.getInstanceId().equals(item.getInstanceId())) {
                invoke(item);
            }
        } catch (Throwable e) {
            logger.error("handle broadcast message error", e);
        } finally {
            getChannel().basicAck(envelope.getDeliveryTag(), false);
        }
    }

    private static void invoke(BroadcastItem item) throws ReflectiveOperationException {
        Object[] params = item.getParams() == null ? new Object[0] : item.getParams();
        for (Method method : Class.forName(item.getClassName()).getMethods()) {
            if (method.getName().equals(item.getMethod()) && method.getParameterCount() == params.length) {
                method.invoke(null, params);
                return;
            }
        }
        throw new NoSuchMethodException(item.getClassName() + "." + item.getMethod());
    }
}
