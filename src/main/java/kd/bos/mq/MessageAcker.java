package kd.bos.mq;

import kd.sdk.annotation.SdkPublic;

/**
 * Settles one delivered message: ack removes it, deny hands it back for redelivery, discard drops
 * it.
 */
@SdkPublic
public interface MessageAcker {

    void ack(String messageId);

    void deny(String messageId);

    void discard(String messageId);
}
