/*
 * Holds the process-wide flow-bend switches for MQ, read from JVM system properties, plus a
 * readiness flag and the two MQ types the bender switches between. Flow bending counts as enabled
 * only when the enable property was true at class load and the primary type for the default region
 * is RabbitMQ; the standby is always the pigeon type. Numeric tuning getters use a default when
 * the property is absent and clamp to a lower bound.
 */
package kd.bos.mq.flowbend;

import kd.bos.flowbend.FlowBendConfig;
import kd.bos.flowbend.FlowBenders;
import kd.bos.flowbend.bender.ComponentNames;
import kd.bos.flowbend.bender.FlowBender;
import kd.bos.mq.Constants;
import kd.bos.mq.support.QueueManager;

/**
 * 全局的一个flowbend的全局控制
 */
public class MQFlowBendManager {

    /**
     * Read once at class load, so later changes to the property have no effect, unlike the other
     * getters, which reread their property on each call.
     */
    private static final boolean IS_MQ_FLOW_BEND_ENABLE = Boolean.getBoolean(FlowBendConfig.FLOWBEND_ENABLE_MQ);

    /**
     * Volatile so readiness set on one thread is visible to others; nothing here clears it once
     * set.
     */
    private static volatile boolean initialized;

    public static final String DEFAULT_REGION = "demo";

    private MQFlowBendManager() {
    }

    public static boolean isFlowBendReady() {
        return initialized;
    }

    public static void setFlowBendReady() {
        initialized = true;
    }

    public static boolean isFlowBendEnable() {
        return IS_MQ_FLOW_BEND_ENABLE && isCurrentMQTypeBeSupported();
    }
    /**
     * @Description  验证当前主MQ类型是否支持（仅支持rabbitmq）
     * @return boolean
     */
    private static boolean isCurrentMQTypeBeSupported() {
        return Constants.MQ_TYPE_RABBIT.equals(primaryMQType());
    }

    public static boolean isDualMode() {
        return Boolean.getBoolean(FlowBendConfig.FLOWBEND_DUAL_MODE_OF_MQ);
    }

    public static String standbyMQType() {
        return Constants.MQ_TYPE_PIGEON;
    }

    public static String primaryMQType() {
        return QueueManager.getMQType(DEFAULT_REGION);
    }

    public static FlowBender getFlowBender() {
        return FlowBenders.getMQ(SingletonHolder.COMPONENT_NAMES);
    }
    /**
     * @Description  主备组件名称的懒加载持有者
     */
    private static class SingletonHolder {
        /**
         * Created on the first getFlowBender call; the names are still resolved on each call, so
         * they follow the current primary type.
         */
        private static final ComponentNames COMPONENT_NAMES = new ComponentNames() {
            @Override
            public String primary() {
                return primaryMQType();
            }

            @Override
            public String standby() {
                return standbyMQType();
            }
        };
    }

    public static boolean isLockMode() {
        return Boolean.getBoolean(String.format("bos.flowbend.%s.flowlock", "mq"));
    }

    public static int getMaxMQConsumerRebuildFailedTimes() {
        // Example: a property of 0, or none at all, both yield 2, since the lower bound equals the
        // default.
        return Math.max(2, Integer.getInteger("bos.mq.flowbend.max.consumer.rebuild.failed.times", 2));
    }

    public static int getMinScaleAvgDistanceOfHealthChecker() {
        return Math.max(1, Integer.getInteger("bos.mq.flowbend.scale.min.avg.distance", 5));
    }

    public static int getScaleRateStepOfHealthChecker() {
        return Math.max(1, Integer.getInteger("bos.mq.flowbend.scale.rate.step", 5));
    }

    public static int getScaleMinAvgSampleCountOfHealthChecker() {
        return Math.max(2, Integer.getInteger("bos.mq.flowbend.scale.min.avg.sample.count", 10));
    }

    public static int getPingMaxFailedTimesOfHealthChecker() {
        return Math.max(2, Integer.getInteger("bos.mq.flowbend.ping.max.failed.times", 5));
    }

    public static int getUnHealthActionPeriodInMillis() {
        // The property is in seconds, converted to millis with a floor of one second; the default
        // 30 gives 30000.
        return Math.max(1000, Integer.getInteger("bos.mq.flowbend.unhealth.action.period.seconds", 30) * 1000);
    }

    public static boolean disableAutoScaleRate() {
        return Boolean.getBoolean("bos.mq.flowbend.disable.rate.auto.scale");
    }



}
