package kd.bos.mq.dlx;

import kd.bos.mq.support.Message;

/**
 * Sends a discarded message to the dead-letter server.
 */
public interface DLXProducer {

    void send(Message message);
}
