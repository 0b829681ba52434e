/*
 * Routes every publish call to one of two pre-built publishers, chosen afresh per call from the
 * flow gateway, with optional fallback to the other side. Each holder carries either a publisher
 * or the exception raised while creating it. In lock mode a failed side is never replaced by the
 * other; otherwise the call falls back when the other side has a publisher. close shuts only the
 * publishers that exist.
 */
package kd.bos.mq.flowbend;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.flowbend.gateway.FlowGateway;
import kd.bos.mq.MessagePublisher;

public class FlowBendedPublisherWrapper implements MessagePublisher {

    private final PublisherHolder primary;
    private final PublisherHolder standby;

    private final FlowGateway flowGateway;

    /**
     * When true, choosePublisher refuses to fall back and throws instead.
     */
    private final boolean isLockMode;


    public FlowBendedPublisherWrapper(PublisherHolder primary,
                                      PublisherHolder standby,
                                      FlowGateway flowGateway,
                                      boolean isLockMode) {
        this.primary = primary;
        this.standby = standby;
        this.flowGateway = flowGateway;
        this.isLockMode = isLockMode;
    }
    /**
     * @Description 发送数据的会自动选用什么发送方式
     * @return void
     * @param message
     */
    @Override
    public void publish(byte[] message) {
        // Every publish variant below delegates the same way, so each message goes to whichever
        // side choosePublisher picks at that moment.
        choosePublisher().publish(message);
    }

    @Override
    public void publish(String message) {
        choosePublisher().publish(message);
    }

    @Override
    public void publish(Object message) {
        choosePublisher().publish(message);
    }

    @Override
    public void publish(Object message, String partitionKey) {
        choosePublisher().publish(message, partitionKey);
    }

    @Override
    public void publishInDbTranscation(String routeKey, Object message) {
        choosePublisher().publishInDbTranscation(routeKey, message);
    }

    @Override
    public void publishInDbTranscation(String routeKey, Object message, String partitionKey) {
        choosePublisher().publishInDbTranscation(routeKey, message, partitionKey);
    }

    @Override
    public void publishDelay(Object message, int seconds) {
        choosePublisher().publishDelay(message, seconds);
    }

    @Override
    public void publishDelay(Object message, int seconds, String partitionKey) {
        choosePublisher().publishDelay(message, seconds, partitionKey);
    }

    @Override
    public void $$publishConfirm(byte[] message) {
        choosePublisher().$$publishConfirm(message);
    }

    @Override
    public void publishInDbTranscation(Object message) {
        choosePublisher().publishInDbTranscation(message);
    }

    @Override
    public void publishDelayInDbTranscation(Object message, int seconds) {
        choosePublisher().publishDelayInDbTranscation(message, seconds);
    }
    /**
     * @Description 关闭可用的主备发送端
     * @return void
     */
    @Override
    public void close() {
        // Holders built from a creation exception have no publisher, so they are skipped rather
        // than closed.
        if (primary.isNormal()) {
            primary.getPublisher().close();
        }
        if (standby.isNormal()) {
            standby.getPublisher().close();
        }
    }
    /**
     * @Description 选用什么样的发送端的连接器
     * @return kd.bos.mq.MessagePublisher
     */
    private MessagePublisher choosePublisher() {
        // Consulted on every call, so traffic moves between sides as the gateway changes without
        // rebuilding the wrapper.
        boolean isUsePrimary = flowGateway.isUsingPrimary();

        PublisherHolder choose = isUsePrimary ? primary : standby;
        if (choose.isNormal()) {
            return choose.getPublisher();
        }

        PublisherHolder other = isUsePrimary ? standby : primary;
        // Example: gateway picks primary, primary failed to build, standby built. Without lock
        // mode the standby is returned; with lock mode, or if the standby also failed, this throws
        // carrying the primary's creation exception.
        if (isLockMode || !other.isNormal()) {
            throw new KDException(choose.getException(), BosErrorCode.mqException, "Get publisher error.");
        }

        return other.getPublisher();
    }
}
