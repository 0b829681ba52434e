package kd.bos.mq.dlx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mq.support.Message;

/**
 * Once started, messages that consumers discard are sent to the queue of the same real name on
 * the DLX server.
 */
public class DLXService {

    private static final Map<String, DLXProducer> producers = new ConcurrentHashMap<>();

    private static volatile boolean started;

    private DLXService() {
    }

    public static void start() {
        started = true;
    }

    public static boolean isStarted() {
        return started;
    }

    public static void send(String region, String realQueueName, Message message) {
        producers.computeIfAbsent(realQueueName, k -> new DLXRabbitDLXProducer(region, k)).send(message);
    }
}
