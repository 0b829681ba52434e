package kd.bos.mq.config;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.mq.MQTestSupport;
import kd.bos.mq.RecordingConsumer;
import kd.bos.mq.demo.DemoConsumer;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;

class UsageConfigSourcesTest {

    @BeforeAll
    static void start() {
        System.setProperty("test.mq.plugins", "true");
        System.setProperty("saas.config.MqQueueConfig", "kd.bos.mq.config.productline.xml");
        System.setProperty("domain.mqConfigFiles.config", "kd.bos.mq.config.domain1.xml");
        System.setProperty("system.appids", "appx");
        System.setProperty("mqConfigFiles.config", "kd.bos.mq.test_queues.xml");
        System.setProperty("app.ids", "app1");
        System.setProperty("mq.consumer.deployAppIds.config", "prec.q_override=app1");
        MQTestSupport.start();
    }

    @Test
    void queueOfEachSourceIsConsumed() {
        RecordingConsumer.publish("sources", "plugin_queue", "plugin-1");
        RecordingConsumer.publish("sources", "pl_queue", "productline-1");
        RecordingConsumer.publish("sources", "dom_queue", "domain-1");
        RecordingConsumer.publish("sources", "app_queue", "app-1");
        RecordingConsumer.publish("test", "test_queue", "files-1");
        MQTestSupport.await(() -> RecordingConsumer.received
                .containsAll(List.of("plugin-1", "productline-1", "domain-1", "app-1", "files-1")));
    }

    @Test
    void productLineReplacesStandardQueueAndAppFileDoesNot() {
        assertInstanceOf(RecordingConsumer.class, consumer("demo_queue").getMessageConsumer());
        assertInstanceOf(RecordingConsumer.class, consumer("pl_queue").getMessageConsumer());
    }

    @Test
    void sameQueueInTwoDomainFilesIsRefused() {
        System.setProperty("domain.mqConfigFiles.config", "kd.bos.mq.config.domain1.xml\nkd.bos.mq.config.domain2.xml");
        UsageConfig config = UsageConfig.get();
        System.setProperty("domain.mqConfigFiles.config", "kd.bos.mq.config.domain1.xml");
        for (RegionDef region : config.getRegions()) {
            assertTrue(region.getQueues().stream().noneMatch(q -> "dom_queue".equals(q.getName())));
        }
    }

    @Test
    void deployConfigWinsOverQueueAppidWhichWinsOverRegionAppid() {
        assertNotNull(consumer("q_region"));
        assertNotNull(QueueManager.get("prec", "q_queue"));
        assertNull(consumer("q_queue"));
        assertNotNull(consumer("q_override"));
    }

    private static Consumer consumer(String realName) {
        return (Consumer) QueueManager.getConsumers().get(realName);
    }
}
