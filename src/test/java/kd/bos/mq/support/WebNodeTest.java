package kd.bos.mq.support;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mq.init.MQService;

class WebNodeTest {

    @Test
    void webNodeStartsNoConsumerAndSkipsTheConnectionCheck() {
        System.setProperty("web.node", "true");
        System.setProperty("mq.server", "amqp://guest:guest@localhost:1/%2f");
        MQService service = new MQService();
        service.start();
        assertTrue(service.isStarted());
        assertTrue(QueueManager.getConsumers().isEmpty());
    }
}
