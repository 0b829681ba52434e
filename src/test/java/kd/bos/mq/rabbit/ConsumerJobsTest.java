package kd.bos.mq.rabbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.elect.ElectFactory;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.instance.AppGroup;
import kd.bos.instance.Instance;
import kd.bos.mq.MQTestSupport;
import kd.bos.mq.RecordingConsumer;
import kd.bos.mq.rabbit.stickysession.RabbitConsumerManager;
import kd.bos.mq.rabbit.stickysession.RabbitRpcEnvelope;
import kd.bos.mq.rabbit.stickysession.RabbitRpcRequest;
import kd.bos.mq.rabbit.stickysession.RabbitRpcResponse;
import kd.bos.mq.rabbit.stickysession.RabbitRpcService;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.dynamic.DynamicRabbitQueueManager;
import kd.bos.rabbitmq.RabbitmqFactory;
import kd.bos.util.ConfigurationUtil;

class ConsumerJobsTest {

    private static final List<String> received = RecordingConsumer.received;

    @BeforeAll
    static void start() {
        System.setProperty("mqConfigFiles.config", "kd.bos.mq.test_queues.xml");
        System.setProperty("mq.consumer.concurrency.config", "test#test_queue=3");
        System.setProperty("app.ids", "app1");
        ZooEventifyCenterFactory.getMessageCenter().setNode("configUrl", Instance.getClusterName() + "/mq/queuemeta",
                "test@#test_queue@#app1", "");
        MQTestSupport.start();
    }

    private static RabbitConsumer consumer(String realName) {
        return (RabbitConsumer) QueueManager.getConsumers().get(realName);
    }

    @Test
    void ackDenyDiscardAndAutoAck() throws Exception {
        RabbitConsumer consumer = consumer("test_queue");
        long acked = consumer.getAckedCount();
        RecordingConsumer.publish("test", "test_queue", "ack-1", "deny-1", "discard-1");
        MQTestSupport.await(() -> received.containsAll(List.of("ack-1", "deny-1", "deny-1#resend", "discard-1")));
        MQTestSupport.await(() -> consumer.getAckedCount() == acked + 2);
        assertEquals(0, MQTestSupport.messageCount("test_queue"));
        assertFalse(received.contains("discard-1#resend"));

        RabbitConsumer autoAck = consumer("test_autoack");
        RecordingConsumer.publish("test", "test_autoack", "noack-2");
        MQTestSupport.await(() -> received.contains("noack-2"));
        autoAck.$$stop();
        autoAck.getChannel().close();
        assertEquals(0, MQTestSupport.messageCount("test_autoack"));
        autoAck.setChannel(ChannelFactory.getChannel("test"));
        autoAck.start();
    }

    @Test
    void sequentialQueueIsConsumedOnlyWhileMaster() throws Exception {
        RabbitConsumer consumer = (RabbitConsumer) QueueManager.getLazyInitConsumer("test", "test_seq");
        assertTrue(consumer.isStarted());
        ElectFactory.getElector("SequentialQueueElect_*_").loseMaster();
        assertFalse(consumer.isStarted());
        RecordingConsumer.publish("test", "test_seq", "seq-1");
        LockSupport.parkNanos(500_000_000L);
        assertFalse(received.contains("seq-1"));
        consumer.getChannel().close();

        ElectFactory.getElector("SequentialQueueElect_*_").start();
        MQTestSupport.await(() -> received.contains("seq-1"));
        assertTrue(consumer.getChannel().isOpen());
    }

    @Test
    void concurrencyFromConfigurationAtStartAndOnChange() {
        assertEquals(3, consumer("test_queue").getConcurrency());
        ConfigurationUtil.setProperty("mq.consumer.concurrency.config", "test#test_queue=5");
        assertEquals(5, consumer("test_queue").getConcurrency());
    }

    @Test
    void monitorRebuildsClosedChannelAndRestartsLostSubscription() throws Exception {
        consumer("test_autoack").getChannel().close();
        RabbitQueueDeclare.checkConsumers();
        RecordingConsumer.publish("test", "test_autoack", "rebuilt-1");
        MQTestSupport.await(() -> received.contains("rebuilt-1"));

        try (Channel admin = RabbitmqFactory.getConnection("mq.server").createChannel()) {
            admin.queueDelete("test_autoack");
            admin.queueDeclare("test_autoack", true, false, false, new HashMap<>());
        }
        RabbitQueueDeclare.checkConsumers();
        RecordingConsumer.publish("test", "test_autoack", "restarted-1");
        MQTestSupport.await(() -> received.contains("restarted-1"));
    }

    @Test
    void appGroupChangeConsumesTheNewAppsQueues() {
        assertNull(consumer("test_app"));
        System.setProperty("app.ids", "app1,app2");
        AppGroup.fireGroupChanged();
        RecordingConsumer.publish("test", "test_app", "app-1");
        MQTestSupport.await(() -> received.contains("app-1"));
    }

    @Test
    void dynamicQueueIsConsumedAndDeleted() throws Exception {
        RecordingConsumer.publish("test", "test_queue.app1", "dynamic-1");
        MQTestSupport.await(() -> received.contains("dynamic-1"));

        new DynamicRabbitQueueManager() {
            {
                region = "test";
            }
        }.deleteQueue("test_queue.app1");
        assertNull(consumer("test_queue.app1"));
        assertThrows(IOException.class, () -> MQTestSupport.messageCount("test_queue.app1"));
    }

    @Test
    void queueMetaEntryAddedWhileRunningGetsItsQueueAndConsumer() throws Exception {
        try (Channel admin = RabbitmqFactory.getConnection("mq.server").createChannel()) {
            admin.queueDelete("test_autoack.appz");
        }
        String node = Instance.getClusterName() + "/mq/queuemeta";
        ZooEventifyCenterFactory.getMessageCenter().setNode("configUrl", node, "test@#test_autoack@#app1", "");
        ZooEventifyCenterFactory.getMessageCenter().setNode("configUrl", node, "test@#test_autoack@#appz", "");
        MQTestSupport.await(() -> consumer("test_autoack.app1") != null);
        RecordingConsumer.publish("test", "test_autoack.app1", "meta-1");
        MQTestSupport.await(() -> received.contains("meta-1"));
        assertNull(consumer("test_autoack.appz"));
        assertEquals(0, MQTestSupport.messageCount("test_autoack.appz"));
    }

    @Test
    void stickySessionRegistersQueueAndServesRpc() {
        assertTrue(RabbitConsumerManager.getQueueHostList("test_queue").contains("127.0.0.1"));
        String queuesNode = Instance.getClusterName() + "/mq/rabbitmq/stickysession/queues";
        MQTestSupport.await(() -> ZooEventifyCenterFactory.getMessageCenter().getChildren("configUrl", queuesNode)
                .getOrDefault(Instance.getInstanceId() + "_127.0.0.1", "").contains("test_queue"));

        RabbitRpcResponse response = RabbitRpcService.consume(request("test_queue", "rpc-1"));
        assertTrue(received.contains("rpc-1"));
        assertTrue(response.getRabbitRpcAcker().isAcked());
        assertTrue(RabbitRpcService.consume(request("no_such_queue", "rpc-2")).getRabbitRpcAcker().isDenied());
    }

    private static RabbitRpcRequest request(String queue, String body) {
        RabbitRpcRequest request = new RabbitRpcRequest();
        request.setQueueRealName(queue);
        request.setRabbitRpcEnvelope(new RabbitRpcEnvelope(new Envelope(1L, false, "", queue)));
        request.setBody(MessageSerde.get().encode(new Message(body, RequestContext.get())));
        return request;
    }
}
