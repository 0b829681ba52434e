package kd.bos.mq.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.instance.Instance;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MQTestSupport;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.RecordingConsumer;

class PublisherJobsTest {

    private static final List<String> received = RecordingConsumer.received;

    @BeforeAll
    static void start() {
        System.setProperty("mqConfigFiles.config", "kd.bos.mq.test_queues.xml");
        System.setProperty("mq.message.payload", "2000");
        for (String app : new String[] {"appc", "appd", "appe"}) {
            ZooEventifyCenterFactory.getMessageCenter().setNode("configUrl",
                    Instance.getClusterName() + "/mq/queuemeta", "test@#test_queue@#" + app, "");
        }
        MQTestSupport.start();
    }

    private static void pause(long millis) {
        LockSupport.parkNanos(millis * 1_000_000L);
    }

    @Test
    void partitionKeepsTheOrderOfEachKey() {
        MessagePublisher publisher = MQFactory.get().createPartitionPublisher("test", "test_queue",
                (key, count) -> Math.floorMod(key.hashCode(), count));
        List<String> sent = new ArrayList<>();
        for (String key : new String[] {"a", "b"}) {
            for (int i = 0; i < 10; i++) {
                sent.add("slow-" + key + "-" + i);
                publisher.publish("slow-" + key + "-" + i, key);
            }
        }
        publisher.close();
        MQTestSupport.await(() -> received.containsAll(sent));
        for (String key : new String[] {"a", "b"}) {
            String prefix = "slow-" + key + "-";
            assertEquals(sent.stream().filter(s -> s.startsWith(prefix)).collect(Collectors.toList()),
                    received.stream().filter(s -> s.startsWith(prefix)).collect(Collectors.toList()));
        }
        KDException e = assertThrows(KDException.class,
                () -> MQFactory.get().createPartitionPublisher(null, "test_queue", (key, count) -> 0));
        assertTrue(e.getMessage().contains("region cann`t been null"));
    }

    @Test
    void byteArrayArrivesAsItsBody() {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("test", "test_queue");
        publisher.publish("bytes-1".getBytes(StandardCharsets.UTF_8));
        publisher.close();
        MQTestSupport.await(() -> received.contains("bytes-1"));
    }

    @Test
    void delayedMessageArrivesNoSoonerThanItsDelay() {
        long start = System.currentTimeMillis();
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("test", "test_queue");
        publisher.publishDelay("delay-1", 1);
        publisher.close();
        MQTestSupport.await(() -> received.contains("delay-1"));
        assertTrue(System.currentTimeMillis() - start >= 1000L);
    }

    @Test
    void transactionalMessagesArriveOnCommitOnly() {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("test", "test_queue");
        try (TXHandle tx = TX.requiresNew("commit")) {
            publisher.publishInDbTranscation("rk", "tx-commit");
            publisher.publishDelayInDbTranscation("tx-commit-delay", 1);
            pause(300);
            assertFalse(received.contains("tx-commit"));
        }
        try (TXHandle tx = TX.requiresNew("rollback")) {
            publisher.publishInDbTranscation("tx-rollback");
            publisher.publishDelayInDbTranscation("tx-rollback-delay", 1);
            tx.markRollback();
        }
        publisher.close();
        MQTestSupport.await(() -> received.containsAll(List.of("tx-commit", "tx-commit-delay")));
        pause(500);
        assertFalse(received.contains("tx-rollback") || received.contains("tx-rollback-delay"));
    }

    @Test
    void transactionIdsOfConcurrentTransactionsAllLeaveTheSet() throws Exception {
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                MessagePublisher publisher = MQFactory.get().createSimplePublisher("test", "test_queue");
                for (int i = 0; i < 300; i++) {
                    try (TXHandle tx = TX.requiresNew("concurrent")) {
                        publisher.publishInDbTranscation("tx-concurrent");
                        tx.markRollback();
                    }
                }
                publisher.close();
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        Field dbTxIds = PublisherSupport.class.getDeclaredField("dbTxIds");
        dbTxIds.setAccessible(true);
        assertTrue(((Set<?>) dbTxIds.get(null)).isEmpty());
    }

    @Test
    void disabledAppSendsNothingAndChangedAppGoesToItsStandardQueue() throws Exception {
        ((Consumer) QueueManager.getConsumers().get("test_queue.appc")).$$stop();
        ((Consumer) QueueManager.getConsumers().get("test_queue.appd")).$$stop();
        PublisherSupport.$$disablePublishMessage("appd");
        PublisherSupport.$$changePublishMessage("appc");
        RecordingConsumer.publish("test", "test_queue.appd", "disabled-1");
        RecordingConsumer.publish("test", "test_queue.appc", "changed-1");
        MQTestSupport.await(() -> received.contains("changed-1"));
        assertEquals(0, MQTestSupport.messageCount("test_queue.appc"));
        assertEquals(0, MQTestSupport.messageCount("test_queue.appd"));
    }

    @Test
    void payloadOverTheLimitIsRefused() {
        String big = "big-" + "x".repeat(3000);
        assertThrows(KDException.class, () -> RecordingConsumer.publish("test", "test_autoack", big));
        RecordingConsumer.publish("test", "test_autoack", "small-1");
        MQTestSupport.await(() -> received.contains("small-1"));
        assertFalse(received.contains(big));
    }

    @Test
    void appidAndRealNamePublishersReachTheirQueues() {
        MessagePublisher withAppid = MQFactory.get().$createPublisherWithAppid("test",
                QueueManager.get("test", "test_queue"), "appe");
        withAppid.publish("appid-1");
        withAppid.close();
        MessagePublisher withRealName = MQFactory.get().$createPublisherWithRealQueueName("test", "test_autoack");
        withRealName.publish("realname-1");
        withRealName.close();
        MQTestSupport.await(() -> received.containsAll(List.of("appid-1", "realname-1")));
    }

    @Test
    void publishConfirmWaitsForTheBrokerAndFailsWithoutIt() {
        byte[] bytes = MessageSerde.get().encode(new Message("confirm-1", RequestContext.get()));
        MessagePublisher publisher = MQFactory.get().$createPublisherWithRealQueueName("test", "test_queue");
        publisher.$$publishConfirm(bytes);
        publisher.close();
        MQTestSupport.await(() -> received.contains("confirm-1"));

        System.setProperty("mq.server.down", "amqp://guest:guest@localhost:1/%2f");
        MessagePublisher down = MQFactory.get().$createPublisherWithRealQueueName("down", "test_queue");
        assertThrows(KDException.class, () -> down.$$publishConfirm(bytes));
    }

    @Test
    void emptyRegionOrQueueIsRefused() {
        KDException e = assertThrows(KDException.class, () -> MQFactory.get().createSimplePublisher("", "test_queue"));
        assertTrue(e.getMessage().contains("region or queue should not been empty: /test_queue"));
    }
}
