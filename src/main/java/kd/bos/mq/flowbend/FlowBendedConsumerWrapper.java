/*
 * Pairs two consumers so they start, stop and take concurrency settings together, while every
 * descriptive getter reports the primary's values. start brings up the primary before the standby
 * and, if the standby fails, stops the primary again so neither is left running alone. $$stop
 * attempts both stops even when one throws, then clears the started flag, which is the only state
 * the wrapper keeps itself.
 */
package kd.bos.mq.flowbend;

import java.util.Date;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.support.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName : FlowBendedConsumerWrapper
 * @Description 流量切换的consumer方法
 */
public class FlowBendedConsumerWrapper implements Consumer {
    private static final Logger logger = LoggerFactory.getLogger(FlowBendedConsumerWrapper.class);

    private final Consumer primary;

    private final Consumer standby;

    /**
     * Volatile so a value written by start or $$stop on one thread is seen by isStarted on others;
     * it becomes true only after both consumers started.
     */
    private volatile boolean isStarted = false;

    public FlowBendedConsumerWrapper(Consumer primary, Consumer standby) {
        this.primary = primary;
        this.standby = standby;
    }

    /**
     * @Description  开启consumer的方法
     * @return void
     */
    @Override
    public void start() {
        // If the primary itself fails to start, its exception propagates unchanged and the flag
        // stays false.
        primary.start();
        try {
            standby.start();
            isStarted = true;
        } catch (Exception e) {
            try {
                // Rolls back the already started primary; a failure here is only logged so the
                // standby's cause is the one thrown.
                primary.$$stop();
            } catch (Exception e1) {
                logger.warn("primary consumer stop failed", e1);
            }
            throw new KDException(e, BosErrorCode.mqException, "standby consumer start failed");
        }
    }
    /**
     * @Description  停止主备consumer
     * @return void
     */
    @Override
    public void $$stop() {
        try {
            primary.$$stop();
        } catch (Exception e) {
            logger.warn("primary consumer stop failed", e);
        }
        try {
            standby.$$stop();
        } catch (Exception e) {
            logger.warn("standby consumer stop failed", e);
        }
        isStarted = false;
    }

    @Override
    public void setConcurrency(int concurrency) {
        primary.setConcurrency(concurrency);
        standby.setConcurrency(concurrency);
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public Date getStartAt() {
        return primary.getStartAt();
    }

    @Override
    public String getRegion() {
        return primary.getRegion();
    }

    @Override
    public String getQueueName() {
        return primary.getQueueName();
    }

    @Override
    public MessageConsumer getMessageConsumer() {
        return primary.getMessageConsumer();
    }

    @Override
    public boolean isAutoAck() {
        return primary.isAutoAck();
    }

    @Override
    public int getMaxQueueLength() {
        return primary.getMaxQueueLength();
    }

    public Consumer getPrimary() {
        return primary;
    }
    /**
     * @Description  获取备用consumer
     * @return kd.bos.mq.support.Consumer
     */
    public Consumer getStandby() {
        return standby;
    }
}
