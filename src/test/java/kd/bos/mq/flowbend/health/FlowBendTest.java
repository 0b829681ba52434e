package kd.bos.mq.flowbend.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.flowbend.bender.FlowBender;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.instance.Instance;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MQTestSupport;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.RecordingConsumer;
import kd.bos.mq.flowbend.FlowBendedConsumerWrapper;
import kd.bos.mq.flowbend.FlowBendedPublisherWrapper;
import kd.bos.mq.flowbend.MQFlowBendManager;
import kd.bos.mq.flowbend.PublisherHolder;
import kd.bos.mq.flowbend.event.MQConsumerReBuildEvent;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.pigeon.core.store.db.DefaultStoreDbConfig;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FlowBendTest {

    private static FlowBender bender;

    @BeforeAll
    static void start() {
        System.setProperty("bos.flowbend.mq.enable", "true");
        System.setProperty("bos.mq.flowbend.unhealth.action.period.seconds", "1");
        System.setProperty("mqConfigFiles.config", "kd.bos.mq.test_queues.xml");
        System.setProperty("dc.accounts", "t1:acc1");
        MQTestSupport.start();
        RequestContext.get().setTenantId("t1");
        RequestContext.get().setAccountId("acc1");
        bender = MQFlowBendManager.getFlowBender();
    }

    private static FlowBendedConsumerWrapper consumer(String realName) {
        return (FlowBendedConsumerWrapper) QueueManager.getConsumers().get(realName);
    }

    private static int stored(String queue) {
        return QueueMessageEntityHelper.queryListForMsgdata(PigeonmqFactory.getVhost(), new DefaultStoreDbConfig(), 10,
                new String[] {MessageStatus.READY.getDesc()}, queue, null).size();
    }

    @Test
    @Order(1)
    void rateChoosesTheSideAndBothConsumersDeliver() throws Exception {
        assertTrue(MQFlowBendManager.isFlowBendReady());
        consumer("test_queue").$$stop();
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("test", "test_queue");
        assertInstanceOf(FlowBendedPublisherWrapper.class, publisher);
        bender.resetGateWayRate(100, "test");
        publisher.publish("fb-primary");
        bender.resetGateWayRate(0, "test");
        publisher.publish("fb-standby");
        publisher.close();
        MQTestSupport.await(() -> stored("test_queue") == 1);
        assertEquals(1, MQTestSupport.messageCount("test_queue"));

        consumer("test_queue").start();
        MQTestSupport.await(() -> RecordingConsumer.received.containsAll(List.of("fb-primary", "fb-standby")));
        bender.resetGateWayRate(100, "test");
        assertFalse(MQFactory.get().createSimplePublisher("test", "test_seq") instanceof FlowBendedPublisherWrapper);
    }

    @Test
    @Order(2)
    void missingPublisherFallsBackUnlessLocked() {
        MessagePublisher standby = MQFactory.get().$createPublisherWithRealQueueName("test", "test_autoack");
        PublisherHolder failed = PublisherHolder.of(new IllegalStateException("no primary"));
        new FlowBendedPublisherWrapper(failed, PublisherHolder.of(standby), bender.getGateWay(), false).publish("fb-fallback");
        MQTestSupport.await(() -> RecordingConsumer.received.contains("fb-fallback"));
        assertThrows(KDException.class, () -> new FlowBendedPublisherWrapper(failed, PublisherHolder.of(standby),
                bender.getGateWay(), true).publish("fb-locked"));
    }

    @Test
    @Order(3)
    void pingPongMovesTheRateAwayFromTheSideThatStopsAnswering() {
        FlowBendedConsumerWrapper demo = consumer("demo_queue");
        demo.getPrimary().$$stop();
        pingUntil(() -> bender.getGateWay().currentRate() == 0);
        demo.getPrimary().start();
        pingUntil(() -> bender.getGateWay().currentRate() == 100);

        bender.resetGateWayRate(50, "test");
        demo.getStandby().$$stop();
        pingUntil(() -> bender.getGateWay().currentRate() == 100);
        demo.getStandby().start();
    }

    private static void pingUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            MQPingPong.sendPingMessage(bender);
            LockSupport.parkNanos(400_000_000L);
            MQPingPong.checkMQHealthStatus(bender);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    @Order(4)
    void roundsOfFailedRebuildsLockAndMoveTheRateUntilACleanRound() {
        bender.onEvent(new MQConsumerReBuildEvent("rabbitmq", 3, 3));
        bender.onEvent(new MQConsumerReBuildEvent("rabbitmq", 3, 3));
        assertEquals(0, bender.getGateWay().currentRate());
        assertTrue(MQPingPong.getOrInitPingPongStatus(bender).hasEventLock());
        bender.onEvent(new MQConsumerReBuildEvent("rabbitmq", 3, 0));
        assertFalse(MQPingPong.getOrInitPingPongStatus(bender).hasEventLock());
    }

    @Test
    @Order(5)
    void stickySessionListsTheQueueOfAWrappedRabbitConsumer() {
        String queuesNode = Instance.getClusterName() + "/mq/rabbitmq/stickysession/queues";
        MQTestSupport.await(() -> ZooEventifyCenterFactory.getMessageCenter().getChildren("configUrl", queuesNode)
                .getOrDefault(Instance.getInstanceId() + "_127.0.0.1", "").contains("test_queue"));
    }
}
