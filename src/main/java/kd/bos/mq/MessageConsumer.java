package kd.bos.mq;

import kd.sdk.annotation.SdkPublic;

/**
 * Handles the messages of a queue; the class is named in the queue configuration.
 */
@SdkPublic
public interface MessageConsumer {

    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
