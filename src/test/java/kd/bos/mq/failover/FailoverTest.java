package kd.bos.mq.failover;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MQTestSupport;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.RecordingConsumer;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.store.db.DefaultStoreDbConfig;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;

class FailoverTest {

    private static final String[] ALL = {MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc(),
        MessageStatus.FAILED.getDesc()};

    @Test
    void refusedMessagesAreKeptInPigeonAndMovedBackWhenTheOriginAccepts() {
        String broker = System.getProperty("mq.server", "amqp://guest:guest@localhost:5672/"
                + System.getenv().getOrDefault("MQ_TEST_VHOST", "%2f"));
        System.setProperty("mq.server.test", broker);
        System.setProperty("mq.failover.enable", "true");
        System.setProperty("mqConfigFiles.config", "kd.bos.mq.test_queues.xml");
        System.setProperty("dc.accounts", "t1:acc1");
        MQTestSupport.start();
        RequestContext.get().setTenantId("t1");
        RequestContext.get().setAccountId("acc1");
        DefaultStoreDbConfig store = new DefaultStoreDbConfig();

        MessagePublisher publisher = MQFactory.get().createSimplePublisher("test", "test_queue");
        assertInstanceOf(FailoverPublisherWrapper.class, publisher);
        publisher.publish("fo-origin");
        MQTestSupport.await(() -> RecordingConsumer.received.contains("fo-origin"));

        System.setProperty("mq.server.test", "amqp://guest:guest@localhost:1/%2f");
        RecordingConsumer.publish("test", "test_queue", "fo-kept-1", "fo-kept-2");
        assertEquals(2, QueueMessageEntityHelper.queryListForMsgdata(PigeonmqFactory.getVhost(), store, 10, ALL,
                "test_queue", null).size());
        long failed = QueueMessageEntityHelper.insert(PigeonmqFactory.getVhost(), store, "test_queue", new byte[0], null);
        QueueMessageEntityHelper.update(store, failed, MessageStatus.FAILED.getDesc());
        FailoverPublisherWrapper.moveAll();
        assertFalse(RecordingConsumer.received.contains("fo-kept-1"));

        System.setProperty("mq.server.test", broker);
        FailoverPublisherWrapper.moveAll();
        MQTestSupport.await(() -> RecordingConsumer.received.containsAll(List.of("fo-kept-1", "fo-kept-2")));
        assertEquals(0, QueueMessageEntityHelper.queryListForMsgdata(PigeonmqFactory.getVhost(), store, 10, ALL,
                "test_queue", null).size());
    }
}
