package kd.bos.mq.support;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.Constants;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.flowbend.FlowBendedConsumerWrapper;
import kd.bos.mq.flowbend.MQFlowBendManager;

/**
 * Holds the declared queues of this node and their consumers. A queue's real name (the name on
 * the broker) is its configured name followed by mq.debug.queue.tag.
 */
public class QueueManager {

    private static final Log logger = LogFactory.getLog(QueueManager.class);

    private static final ExtensionFactory<QueueDeclare> queueDeclareFactory = ExtensionFactory
            .getExtensionFacotry(QueueDeclare.class);

    private static final Map<String, Map<String, QueueDef>> regionQueues = new ConcurrentHashMap<>();

    private static final Map<String, QueueDef> realNameQueues = new ConcurrentHashMap<>();

    /**
     * Real queue name to its Consumer.
     */
    private static final Map<String, Object> consumers = new ConcurrentHashMap<>();

    /**
     * Sequential consumers, started only while this node is master of their election.
     */
    private static final Map<String, Consumer> lazyInitConsumers = new ConcurrentHashMap<>();

    /**
     * Real name of a queue redefined for an app to the real name of its standard queue.
     */
    private static final Map<String, String> queueNameMap = new ConcurrentHashMap<>();

    private QueueManager() {
    }

    /**
     * The MQ type of a region: property mq.type.&lt;region&gt;, else mq.type, else rabbitmq.
     */
    public static String getMQType(String region) {
        String type = System.getProperty("mq.type." + region);
        return type != null ? type : System.getProperty("mq.type", Constants.MQ_TYPE_RABBIT);
    }

    /**
     * Declares the queue on the region's MQ and, for the current app when the consumer switches
     * allow it, creates its consumer and starts it; a sequential one waits for its election.
     */
    public static void add(String region, QueueDef queueDef, boolean isCurrentApp) {
        String realName = getRealQueueName(region, queueDef.getName());
        regionQueues.computeIfAbsent(region, k -> new ConcurrentHashMap<>()).put(queueDef.getName(), queueDef);
        realNameQueues.put(realName, queueDef);

        String type = Instance.isLightWeightDeploy() ? Constants.MQ_TYPE_FAKE : getMQType(region);
        QueueDeclare queueDeclare = queueDeclareFactory.getExtension(type);
        try {
            queueDeclare.queueDeclare(region, realName, queueDef.isDuration(), queueArgs(queueDef));
        } catch (KDException e) {
            // The broker may be down: MQInit's connection check then retries and ends the process.
            logger.error("declare queue " + realName + " error", e);
        }

        ConsumerDef consumerDef = queueDef.getConsumer();
        if (!isCurrentApp || consumerDef == null || consumers.containsKey(realName)
                || ConfigForInitConsumer.isNotInitConsumer() || !ConfigForInitConsumer.isConsumerEnable()
                || !ConfigForInitConsumer.isConsumerRegionEnable(region)) {
            return;
        }
        MessageConsumer mc;
        try {
            mc = (MessageConsumer) Class.forName(consumerDef.getClassName()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, BosErrorCode.mqConfiguration, "can't create consumer " + consumerDef.getClassName());
        }
        Consumer consumer = queueDeclare.getConsumer(region, realName, queueDef, consumerDef, mc);
        if (MQFlowBendManager.isFlowBendEnable() && !queueDef.isSequential()) {
            QueueDeclare standbyDeclare = queueDeclareFactory.getExtension(MQFlowBendManager.standbyMQType());
            standbyDeclare.queueDeclare(region, realName, queueDef.isDuration(), queueArgs(queueDef));
            consumer = new FlowBendedConsumerWrapper(consumer,
                    standbyDeclare.getConsumer(region, realName, queueDef, consumerDef, mc));
        }
        consumers.put(realName, consumer);
        if (queueDef.isSequential()) {
            lazyInitConsumers.put(region + "#" + queueDef.getName(), consumer);
        } else {
            consumer.start();
        }
    }

    private static Map<String, Object> queueArgs(QueueDef queueDef) {
        Map<String, Object> args = new HashMap<>(2);
        if (queueDef.getMaxQueueLength() > 0) {
            args.put("x-max-length", queueDef.getMaxQueueLength());
        }
        return args;
    }

    public static QueueDef get(String region, String queue) {
        Map<String, QueueDef> queues = regionQueues.get(region);
        return queues == null ? null : queues.get(queue);
    }

    public static Consumer getLazyInitConsumer(String region, String queueName) {
        return lazyInitConsumers.get(region + "#" + queueName);
    }

    public static Map<String, Object> getConsumers() {
        return consumers;
    }

    /**
     * Real names are unique across regions, so the region may be empty.
     */
    public static QueueDef getQueueDefWithRealQueueName(String region, String realQueueName) {
        return realNameQueues.get(realQueueName);
    }

    public static Map<String, String> getQueueNameMap() {
        return queueNameMap;
    }

    public static String getRealQueueName(String region, String queue) {
        return queue + System.getProperty("mq.debug.queue.tag", "");
    }

    public static String getRealQueueNameWithAppid(String region, String queue, String appid) {
        return getRealQueueName(region, queue + "." + appid);
    }

    /**
     * A copy of queueDef under newName for appid; its real name maps to the standard queue's.
     */
    public static QueueDef redefineQueueDef(QueueDef queueDef, String appid, String newName) {
        QueueDef def = queueDef.clone();
        def.setAppid(appid);
        def.setName(newName);
        queueNameMap.put(getRealQueueName(null, newName), getRealQueueName(null, queueDef.getName()));
        return def;
    }

    public static void updateConsumer(String realQueueName, int concurrency) {
        Object consumer = consumers.get(realQueueName);
        if (consumer != null) {
            ((Consumer) consumer).setConcurrency(concurrency);
        }
    }

    public static void removeConsumer(String realQueueName) {
        Object consumer = consumers.remove(realQueueName);
        if (consumer != null) {
            lazyInitConsumers.values().remove(consumer);
            ((Consumer) consumer).$$stop();
        }
    }

    public static int getConcurrency(ConsumerDef consumerDef) {
        return Math.max(1, consumerDef.getConcurrency());
    }
}
