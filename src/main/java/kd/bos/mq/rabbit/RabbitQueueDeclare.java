/*
 * Declares RabbitMQ queues, builds RabbitConsumer instances per region, and runs a monitor that
 * revives dead consumers. A static block starts a timer that calls checkConsumers, but only when
 * the default region's MQ type is rabbit and the deployment is not lightweight. queueDeclare uses
 * getChannel, which keeps one declare channel per region in channels and replaces it when
 * ChannelFactory says it needs rebuilding. getConsumer instead gives each consumer its own new
 * channel from ChannelFactory. tryGetRabbitConsumer is also used by the sticky-session code to
 * unwrap entries of the QueueManager consumer map.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.Constants;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.flowbend.FlowBendedConsumerWrapper;
import kd.bos.mq.flowbend.MQFlowBendManager;
import kd.bos.mq.flowbend.event.MQConsumerReBuildEvent;
import kd.bos.mq.support.ConfigForInitConsumer;
import kd.bos.mq.support.QueueDeclare;
import kd.bos.mq.support.QueueManager;
import kd.bos.rabbitmq.RabbitmqFactory;

public class RabbitQueueDeclare implements QueueDeclare {
    private static final Log logger = LogFactory.getLog(RabbitQueueDeclare.class);

    /**
     * Cache of one declare channel per region, filled lazily by getChannel; reads are lock-free
     * and replacements happen under a lock on this map.
     */
    private static Map<String/* region */, Channel> channels;

    static {
        // Only the default region's MQ type decides whether the monitor runs, even when consumers
        // of other regions exist.
        String mqType = QueueManager.getMQType(MQFlowBendManager.DEFAULT_REGION);
        if (mqType != null && mqType.equals(Constants.MQ_TYPE_RABBIT) && !Instance.isLightWeightDeploy()) {
            // Timer(String) runs its tasks on one non-daemon thread, so every round of
            // checkConsumers runs in sequence.
            Timer timer = new Timer("MQConsumerChannelMonitor");

            // 第一次时延5分钟后执行，周期：60秒。
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    checkConsumers();
                }
            }, 300000, 60000);
        }
        // Created whether or not the monitor starts, because queueDeclare needs the cache in every
        // deployment mode.
        channels = new ConcurrentHashMap<>();
    }

    /**
     * One round of the consumer monitor: a started consumer whose channel closed gets a new
     * channel and starts again, and one whose queue shows no consumer is started again.
     */
    static void checkConsumers() {
        try {
            // Any value other than "true" (case-insensitive) turns off the broker consumer-count
            // probe; the default keeps it on.
            boolean consumerCountEnable = Boolean
                    .parseBoolean(System.getProperty("mq.rabbitmq.consumerCount.enable", "true"));
            // An AtomicInteger gives the lambda below a mutable counter; it counts only
            // consumerCount calls that threw IOException.
            AtomicInteger consumerRebuildFailCount = new AtomicInteger(0);
            QueueManager.getConsumers().forEach((k, v) -> {
                RabbitConsumer consumer = tryGetRabbitConsumer(v);
                // null说明该consumer并不是rabbit的consumer实例
                if (null == consumer) {
                    return;
                }
                Channel channel = consumer.getChannel();
                // Consumers not yet started are skipped; only started ones are closed, rebuilt or
                // restarted.
                if (consumer.isStarted()) {
                    // While the service is paused, the channel is closed and the consumer is not
                    // restarted; it keeps its started flag.
                    if (Instance.isPausedServiceByMonitor()) {
                        try {
                            if (channel.isOpen()) {
                                channel.close();
                            }
                        } catch (Exception e) {
                            logger.error("consumer mqchannel error ", e);
                        }
                    } else if (ChannelFactory.isChannelNeedReBuild(channel)) {
                        logger.warn("mqchannel is closed,queue is " + k + ",");
                        consumer.setChannel(ChannelFactory.getChannel(consumer.getRegion()));
                        consumer.start();
                    }
                    // 判断consumer是否还存在
                    else if (consumerCountEnable) {
                        // Reached only when the channel looked usable; the consumer's own channel
                        // asks the broker how many consumers the queue has.
                        String queueName = consumer.getQueueName();
                        try {
                            long consumerCount = channel.consumerCount(queueName);
                            // Zero means the broker no longer holds this subscription though the
                            // channel was open. The channel is checked again because it may have
                            // closed between the two calls.
                            if (consumerCount == 0) {
                                logger.warn(queueName + " consumerCount=0,restart consumer now");
                                if (ChannelFactory.isChannelNeedReBuild(channel)) {
                                    logger.warn("mqchannel is closed,queue is " + k + ",");
                                    consumer.setChannel(ChannelFactory.getChannel(consumer.getRegion()));
                                }
                                consumer.start();// 重新生成consumer
                            }
                        } catch (IOException e) {
                            // Probe failures are counted, not retried, and go into the flow-bend
                            // event below.
                            consumerRebuildFailCount.incrementAndGet();
                            logger.error(queueName + " consumerCountError:", e);
                        }
                    }
                }
            });
            if (MQFlowBendManager.isFlowBendReady()) {
                // The total is the size of the whole consumer map, so it includes entries that are
                // not rabbit consumers.
                int totalConsumer = QueueManager.getConsumers().size();
                MQFlowBendManager.getFlowBender()
                        .onEvent(new MQConsumerReBuildEvent(Constants.MQ_TYPE_RABBIT, totalConsumer,
                                consumerRebuildFailCount.get()));
            }
        } catch (Exception e) {
            logger.error("consumer mqchannel error ", e);
        }
    }

    /**
     * 尝试从给定的对象中获得RabbitConsumer实例，如果给定的并不是Rabbit的consumer，返回null
     * 传入的v为consumer时，可能是FlowBendedConsumerWrapper实例，也可能是RabbitConsumer的实例 因此需要尝试从给定的对象中获取该consumer实例。
     */
    public static RabbitConsumer tryGetRabbitConsumer(Object v) {
        // The primary is preferred and the standby is the fallback. The result is null when
        // neither is a RabbitConsumer.
        if (v instanceof FlowBendedConsumerWrapper) {// 限流熔断情况
            RabbitConsumer result =
                    tryGetRabbitConsumerFromNoWrapper(((FlowBendedConsumerWrapper)v).getPrimary());
            if (null != result) {
                return result;
            }
            return tryGetRabbitConsumerFromNoWrapper(((FlowBendedConsumerWrapper)v).getStandby());
        }
        // 普通场景
        return tryGetRabbitConsumerFromNoWrapper(v);
    }

    /**
     * 在没有wrapper的情况下，尝试从consumer实例中获取真实的consumer
     */
    private static RabbitConsumer tryGetRabbitConsumerFromNoWrapper(Object v) {
        if (v instanceof RabbitConsumer) {
            return (RabbitConsumer)v;
        }
        return null;
    }

    /**
     * The caller's args map is changed in place: x-queue-type=quorum is added when the broker
     * version starts with "4". If the version cannot be read, the error is logged and the queue is
     * declared with args unchanged. The queue is declared durable per isDuration, not exclusive
     * and not auto-deleted.
     */
    @Override
    public void queueDeclare(String region, String queueRealName, boolean isDuration, Map<String, Object> args) {
        try {
            try {
                // 获取服务器版本信息
                Connection connection = RabbitmqFactory.getConnectionByRegion(region);
                // A missing version property throws here and is handled by the inner catch, so
                // version lookup never blocks the declaration.
                String version = connection.getServerProperties().get("version").toString();
                // rabbitmq-4 使用仲裁队列
                if (version.startsWith("4")) {
                    args.put("x-queue-type", "quorum");
                }

            } catch (Exception e) {
                logger.error("connection getServerProperties error", e);
            }

            getChannel(region).queueDeclare(queueRealName, isDuration, false, false, args);
        } catch (Exception e) {
            // The broker rejects a redeclare with different arguments by closing the channel,
            // which shows up as a ShutdownSignalException cause. Only an x-max-length mismatch is
            // handled. If the existing queue has no x-max-length, it is deleted and declared again
            // with the new args, and any messages in it are lost. Any other x-max-length mismatch
            // returns without changing the queue.
            if (e.getCause() != null && e.getCause() instanceof ShutdownSignalException) {
                ShutdownSignalException sse = (ShutdownSignalException)e.getCause();
                if (sse != null && sse.getMessage() != null
                        && sse.getMessage().indexOf("inequivalent arg 'x-max-length'") > 0) {
                    // 修改最大队列
                    try {
                        if (sse.getMessage().indexOf("but current is none") > 0) {
                            // getChannel is called afresh for each operation so that a channel the
                            // broker closed on the failed declare can be replaced.
                            getChannel(region).queueDelete(queueRealName);
                            getChannel(region).queueDeclare(queueRealName, isDuration, false, false, args);
                        }
                    } catch (Exception e1) {
                        ExceptionLogger.log("queueDeclare", e1);
                    }
                    return;
                }
            }
            // Every other failure, including a mismatch on any other argument, reaches the caller
            // as a KDException.
            throw new KDException(e, BosErrorCode.rabbitmqException);
        }
    }

    /**
     * Concurrency comes from the consumer definition and is then overridden by external
     * per-region, per-queue config. Each consumer gets its own channel, which the monitor can
     * later replace without touching the shared declare channel.
     */
    @Override
    public RabbitConsumer getConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef,
        MessageConsumer mc) {
        int concurrency = QueueManager.getConcurrency(consumerDef);
        concurrency = ConfigForInitConsumer.getConcurrency(region, queueName, concurrency);// 外置配置覆盖并发数
        Channel channel = ChannelFactory.getChannel(region);

        return new RabbitConsumer(region, queueName, consumerDef.isAutoAck(), concurrency, mc, 
                queueDef.getMaxQueueLength(), channel);
    }

    /**
     * Uses double-checked locking. If two threads both find a region's channel needs rebuilding,
     * the first builds and stores a new one inside the lock. The second re-reads inside the lock,
     * finds the new channel healthy and returns it, so only one channel is created.
     */
    private static Channel getChannel(String region) {
        Channel channel = channels.get(region);
        if (ChannelFactory.isChannelNeedReBuild(channel)) {
            synchronized (channels) {
                channel = channels.get(region);
                if (ChannelFactory.isChannelNeedReBuild(channel)) {
                    channel = ChannelFactory.getChannel(region);
                    channels.put(region, channel);
                }
            }
        }
        return channel;
    }
}
