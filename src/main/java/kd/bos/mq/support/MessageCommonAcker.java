package kd.bos.mq.support;

import kd.bos.mq.MessageAcker;

/**
 * An acker that tells what was done with its message.
 */
public interface MessageCommonAcker extends MessageAcker {

    boolean hasDone();

    boolean isAcked();

    boolean isDenied();

    boolean isDiscarded();

    void setAckedCallBack(AckedCallBack ackedCallback);
}
