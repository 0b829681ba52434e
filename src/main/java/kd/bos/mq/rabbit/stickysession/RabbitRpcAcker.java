/*
 * Records the outcome of a message handled through a sticky-session RPC. The first of ack, deny or
 * discard wins and later calls are ignored. hasDone and the is* checks report the result, and the
 * class is Serializable so it can travel back inside RabbitRpcResponse.
 */
package kd.bos.mq.rabbit.stickysession;

import java.io.Serializable;

import kd.bos.mq.rabbit.AbstractRabbitAcker;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class RabbitRpcAcker extends AbstractRabbitAcker implements Serializable {

    /**
     * 线程不安全，防止重复处理
     */
    private int visitStatus = 0;

    /**
     * Outcome code: 0 none, 1 acked, 2 denied, 3 discarded.
     */
    private int ackStatus = 0;

    @Override
    public void ack(String messageId) {
        // Post-increment lets only the first call through. For example, ack then deny: deny reads
        // 1 and returns, and ackStatus stays 1.
        if (visitStatus++ > 0) {
            return;
        }
        ackStatus = 1;
    }

    @Override
    public void deny(String messageId) {
        if (visitStatus++ > 0) {
            return;
        }
        ackStatus = 2;
    }

    @Override
    public void discard(String messageId) {
        if (visitStatus++ > 0) {
            return;
        }
        ackStatus = 3;
    }

    @Override
    public boolean hasDone() {
        return visitStatus > 0;
    }

    @Override
    public boolean isDenied() {
        return ackStatus == 2;
    }

    @Override
    public boolean isAcked() {
        return ackStatus == 1;
    }

    @Override
    public boolean isDiscarded() {
        return ackStatus == 3;
    }
}
