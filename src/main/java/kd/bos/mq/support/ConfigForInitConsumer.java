/*
 * Holds consumer settings that are read from system properties: a switch for registering
 * consumers, a whitelist of regions, and a concurrency value per queue. The static initializer
 * registers configuration listeners and loads the initial values. When a listener fires, it
 * re-reads the system property and ignores the newValue passed to it. If the switch goes from true
 * to false, every consumer registered in QueueManager is stopped. If a queue's concurrency
 * changes, QueueManager.updateConsumer is called for that queue.
 */
package kd.bos.mq.support;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.WebPortUtil;

public class ConfigForInitConsumer {
    private static final String MQ_CONSUMER_INIT_KEY = "mq.consumer.register";
    private static final String MQ_CONSUMER_REGION_WHITELIST_KEY = "mq.consumer.register.region.whitelist";
    private static final String MQ_CONSUMER_CONCURRENCY_KEY = "mq.consumer.concurrency.config";

    /**
     * The default is true when the property is absent. Boolean.parseBoolean turns any value other
     * than "true" (ignoring case) into false.
     */
    private static boolean isShouldRegister = Boolean.parseBoolean(System.getProperty(MQ_CONSUMER_INIT_KEY, "true"));
    static private Map<String, Integer> consumerConcurrency = new HashMap<>();

    static private Log logger = LogFactory.getLog(ConfigForInitConsumer.class);

    /**
     * Filled once during class initialization. No listener is registered for the whitelist key, so
     * later changes to it are not picked up.
     */
    private static Set<String> whiteList = new HashSet<>(2);

    static {
        init();
    }

    private static void init() {
        ConfigurationUtil.observeChange(MQ_CONSUMER_INIT_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                boolean old = isShouldRegister;
                ConfigForInitConsumer.isShouldRegister = Boolean.parseBoolean(System.getProperty(MQ_CONSUMER_INIT_KEY, "true"));
                // Only a transition acts on consumers. If the value stays the same, the call does
                // nothing.
                if (old && !isShouldRegister) {
                    //stop consumer
                    stopConsumer();
                } else if (!old && isShouldRegister) {
                    //start consumer delay
                    startConsumer();
                }
            }

            private void startConsumer() {
            }

        });

        String whiteListStr = System.getProperty(MQ_CONSUMER_REGION_WHITELIST_KEY);

        if (whiteListStr != null && whiteListStr.trim().length() > 0) {
            // Splits on a comma or a semicolon without trimming, so "a, b" puts "a" and " b" into
            // the whitelist.
            String[] regions = whiteListStr.split(",|;");
            for (String region : regions) {
                whiteList.add(region);
            }
        }

        ConfigurationUtil.observeChange(MQ_CONSUMER_CONCURRENCY_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                // The whole map is rebuilt from the current property. A queue that is dropped from
                // the property gets no notification; after the swap below, getConcurrency returns
                // the caller's default for it.
                Map<String, Integer> innerConsumerConcurrency = initConsumerConcurrency(System.getProperty(MQ_CONSUMER_CONCURRENCY_KEY));
                innerConsumerConcurrency.forEach((k, v) -> {
                    // Also true for a queue that is new to the map, because get returns null and
                    // v.equals(null) is false.
                    if (!v.equals(consumerConcurrency.get(k))) {
                        notifyUpdateConsumerConcurrency(k, v);
                    }
                });
                // Replaces the whole reference after notifying, and readers never see a map that
                // is only partly filled.
                consumerConcurrency = innerConsumerConcurrency;
            }

        });

        // The initial load runs after the listener is registered.
        consumerConcurrency = initConsumerConcurrency(System.getProperty(MQ_CONSUMER_CONCURRENCY_KEY));
    }

    private static void notifyUpdateConsumerConcurrency(String k, Integer v) {
        QueueManager.updateConsumer(k, v);
    }

    public static int getConcurrency(String region, String realQueueName, int defaultConcurrency) {
        // The lookup key is the QueueManager.getRealQueueName(region, queue) key stored by
        // initConsumerConcurrency.
        Integer concurrency = consumerConcurrency.get(realQueueName);
        return null == concurrency ? defaultConcurrency : concurrency;
    }

    /**
     * Reads the text in java.util.Properties format. A key containing "#" after its first
     * character is split as region#queue. Any other key is split at its first dot:
     * "fi.voucher.sync=2" gives region "fi" and queue "voucher.sync". A key with no dot, or a
     * value that is not an integer, throws. The catch below then logs the error, skips the
     * remaining keys and returns the entries already put.
     */
    private static Map<String, Integer> initConsumerConcurrency(String propertyStr) {
        Map<String, Integer> consumerConcurrency = new HashMap<>();
        // For a null or blank input the map is empty, so getConcurrency returns the default for
        // every queue.
        if (null == propertyStr || propertyStr.trim().length() == 0) return consumerConcurrency;
        Properties p = new Properties();
        StringReader reader = new StringReader(propertyStr);
        try {
            p.load(reader);
            p.stringPropertyNames().forEach(key -> {
                String value = p.getProperty(key);
                String region = null;
                String queue = null;
                if (key.indexOf("#") > 0) {
                    String[] pairs = key.split("#");
                    region = pairs[0];
                    queue = pairs[1];
                } else {
                    int index = key.indexOf('.');
                    region = key.substring(0, index);
                    queue = key.substring(index + 1);
                }
                consumerConcurrency.put(QueueManager.getRealQueueName(region, queue), Integer.parseInt(value));
            });
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return consumerConcurrency;
    }

    public static boolean needWaitingInitConsumer() {
        return !isShouldRegister;
    }

    public static boolean isConsumerEnable() {
        return isShouldRegister;
    }

    /**
     * True on a web node, unless web and mservice are deployed together in one instance.
     */
    public static boolean isNotInitConsumer() {
        return WebPortUtil.isWebNode() && !Instance.isWebMserviceInOne();
    }

    public static boolean isConsumerRegionEnable(String region) {
        // An empty whitelist enables every region.
        if (whiteList.isEmpty()) return true;
        return whiteList.contains(region);
    }

    private static void stopConsumer() {
        // Records in a system property why consumers are stopped.
        System.setProperty("mq.consumer.status", "has stopped by [" + MQ_CONSUMER_INIT_KEY + "],must restart mservice to restart consumer");
        //无法停止 mq 监听实例，所以使用占位符页面提示，需重启应用才能重新注册消费者
        QueueManager.getConsumers().forEach((k, v) -> {
            // Every value registered in QueueManager is cast to Consumer, so a value of any other
            // type throws here.
            Consumer consumer = (Consumer) v;
            consumer.$$stop();
        });
    }
}
