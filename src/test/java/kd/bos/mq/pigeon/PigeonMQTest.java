package kd.bos.mq.pigeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MQTestSupport;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;

class PigeonMQTest {

    private static final String READY = MessageStatus.READY.getDesc();
    private static final String RETRY = MessageStatus.RETRY.getDesc();
    private static final String FAILED = MessageStatus.FAILED.getDesc();

    static {
        System.setProperty("mqConfigFiles.config", "kd.bos.mq.pigeon.pigeon_test.xml");
        System.setProperty("mq.type.pigeon_test", "pigeon");
        System.setProperty("dc.accounts", "t1:a1");
    }

    @BeforeAll
    static void start() {
        MQTestSupport.start();
    }

    @BeforeEach
    void publishUnderAccount() {
        PigeonRequestContextUtil.createDbRequestContext("t1", "a1").setTraceId("trace-1");
    }

    private static MessagePublisher publisher() {
        return MQFactory.get().createSimplePublisher("pigeon_test", "pigeon_test_queue");
    }

    private static List<QueueMessageEntity> entries(String... statuses) {
        return QueueMessageEntityHelper.queryListForMsgdata(PigeonmqFactory.getVhost(),
                PigeonmqFactory.getStoreDbConfig(), 100, statuses, "pigeon_test_queue", null);
    }

    @Test
    void storedMessagesAreConsumedOnceAndSettledInTheStore() {
        MessagePublisher publisher = publisher();
        publisher.publish("ack");
        publisher.publish("discard");
        publisher.publish("deny");
        publisher.close();

        MQTestSupport.await(() -> PigeonTestConsumer.deliveries.contains("deny:true:trace-1")
                && entries(READY, RETRY, FAILED).isEmpty());
        assertEquals(List.of("ack:false:trace-1", "deny:false:trace-1", "deny:true:trace-1", "discard:false:trace-1"),
                PigeonTestConsumer.deliveries.stream().filter(d -> !d.startsWith("fail")).sorted().toList());
        long retryDelay = PigeonTestConsumer.times.get("deny:true:trace-1")
                - PigeonTestConsumer.times.get("deny:false:trace-1");
        assertTrue(retryDelay >= DelayControlManager.supportMetaTime[0] * 1000L, "redelivered after " + retryDelay);
    }

    @Test
    void deniedAfterTheLastDelayStaysFailed() {
        MessagePublisher publisher = publisher();
        publisher.publishDelay("fail", 60);
        QueueMessageEntity entry = entries(READY).get(0);
        // The delayed entry is not due yet: make it due with every delay used up.
        QueueMessageEntityHelper.update(PigeonmqFactory.getStoreDbConfig(), entry.getId(), RETRY,
                DelayControlManager.supportMetaTime.length, new Date());

        MQTestSupport.await(() -> !entries(FAILED).isEmpty());
        assertEquals(entry.getId(), entries(FAILED).get(0).getId());
        assertEquals(List.of("fail:true:trace-1"),
                PigeonTestConsumer.deliveries.stream().filter(d -> d.startsWith("fail")).toList());
        QueueMessageEntityHelper.deleteIdList(PigeonmqFactory.getStoreDbConfig(), List.of(entry.getId()));
    }
}
