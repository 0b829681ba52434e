package kd.bos.mq;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * Publishes messages to one queue. A publisher holds a broker resource and is closed after use.
 */
@SdkPublic
public interface MessagePublisher {

    void publish(byte[] message);

    void publish(String message);

    void publish(Object message);

    /**
     * Messages of one partitionKey reach the consumer in the order sent.
     */
    void publish(Object message, String partitionKey);

    /**
     * The message is delivered only when the current database transaction commits.
     */
    void publishInDbTranscation(String routeKey, Object message);

    void publishInDbTranscation(String routeKey, Object message, String partitionKey);

    void publishInDbTranscation(Object message);

    /**
     * The message reaches the consumer no sooner than the given seconds.
     */
    void publishDelay(Object message, int seconds);

    void publishDelay(Object message, int seconds, String partitionKey);

    void publishDelayInDbTranscation(Object message, int seconds);

    /**
     * Publishes an already encoded message and returns once the broker confirmed it.
     */
    @SdkInternal
    void $$publishConfirm(byte[] message);

    void close();
}
