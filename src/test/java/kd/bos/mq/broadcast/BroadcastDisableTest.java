package kd.bos.mq.broadcast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UncheckedIOException;

import org.junit.jupiter.api.Test;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import kd.bos.instance.Instance;
import kd.bos.mq.MQTestSupport;
import kd.bos.rabbitmq.RabbitmqFactory;

class BroadcastDisableTest {

    @Test
    void disabledBroadcastRegistersNoConsumerAndSendsNothing() throws Exception {
        System.setProperty("boradcast.disable", "true");
        System.setProperty("cluster.name", "bcastoff");
        MQTestSupport.start();
        Channel ch = RabbitmqFactory.getConnection("mq.server").createChannel();
        assertThrows(IOException.class, () -> ch.queueDeclarePassive("broadcast_" + Instance.getInstanceId()));

        // A queue of the test's own on the cluster exchange sees whatever is sent.
        Channel own = RabbitmqFactory.getConnection("mq.server").createChannel();
        own.exchangeDeclare("exchange_fanout_bcastoff", "fanout");
        String queue = own.queueDeclare().getQueue();
        own.queueBind(queue, "exchange_fanout_bcastoff", "");
        String cls = BroadcastPeer.class.getName();
        BroadcastService.broadcastMessage(cls, "call", new Object[] {"off"});
        BroadcastService.broadcastMessageContainSelf(cls, "call", new Object[] {"off"});
        BroadcastService.broadcastMessageWithApp("iscb", cls, "call", new Object[] {"off"});
        BroadcastService.broadcastMessageContainSelfWithApp("iscb", cls, "call", new Object[] {"off"});
        System.setProperty("boradcast.disable", "false");
        BroadcastService.broadcastMessage(cls, "call", new Object[] {"on"});

        // The first message to arrive is the one sent after broadcasting was enabled.
        GetResponse[] got = new GetResponse[1];
        MQTestSupport.await(() -> {
            try {
                return (got[0] = own.basicGet(queue, true)) != null;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        try (ObjectInputStream in = new ObjectInputStream(new java.io.ByteArrayInputStream(got[0].getBody()))) {
            assertArrayEquals(new Object[] {"on"}, ((BroadcastItem) in.readObject()).getParams());
        }
    }
}
