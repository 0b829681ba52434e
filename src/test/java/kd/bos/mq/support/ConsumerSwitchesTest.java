package kd.bos.mq.support;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mq.MQTestSupport;
import kd.bos.util.ConfigurationUtil;

class ConsumerSwitchesTest {

    @Test
    void whitelistKeepsOtherRegionsAndRegisterFalseStopsEveryConsumer() {
        System.setProperty("mqConfigFiles.config", "kd.bos.mq.test_queues.xml");
        System.setProperty("mq.consumer.register.region.whitelist", "demo");
        MQTestSupport.start();
        assertNull(QueueManager.getConsumers().get("test_queue"));
        Consumer demo = (Consumer) QueueManager.getConsumers().get("demo_queue");
        assertTrue(demo.isStarted());

        ConfigurationUtil.setProperty("mq.consumer.register", "false");
        assertFalse(demo.isStarted());
    }
}
