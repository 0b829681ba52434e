package kd.bos.mq.support;

/**
 * Called by an acker after the message was acknowledged.
 */
public interface AckedCallBack {

    void call();
}
