package kd.bos.mq.support;

import java.util.Date;

import kd.bos.mq.MessageConsumer;

/**
 * A running subscription of one queue that hands its messages to a {@link MessageConsumer}.
 */
public interface Consumer {

    void start();

    void $$stop();

    void setConcurrency(int concurrency);

    boolean isStarted();

    Date getStartAt();

    String getRegion();

    String getQueueName();

    MessageConsumer getMessageConsumer();

    boolean isAutoAck();

    int getMaxQueueLength();
}
