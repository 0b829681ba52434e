/*
 * Carries the outcome of building a publisher, either the publisher or the exception that
 * prevented it, so wrappers can decide routing later and still report the original cause.
 */
package kd.bos.mq.flowbend;

import kd.bos.mq.MessagePublisher;

public class PublisherHolder {

    private final MessagePublisher publisher;

    private final Exception exception;
    /**
     * @Description 以发送端创建持有者
     * @return kd.bos.mq.flowbend.PublisherHolder
     * @param publisher
     */
    public static PublisherHolder of(MessagePublisher publisher) {
        return new PublisherHolder(publisher, null);
    }
    /**
     * @Description  以创建发送端时的异常创建持有者
     * @return kd.bos.mq.flowbend.PublisherHolder
     * @param exception
     */
    public static PublisherHolder of(Exception exception) {
        return new PublisherHolder(null, exception);
    }
    
    private PublisherHolder(MessagePublisher publisher, Exception exception) {
        this.publisher = publisher;
        this.exception = exception;
    }
    /**
     * @Description  判断发送端是否存在
     * @return boolean
     */
    public boolean isNormal() {
        // Only the publisher decides health; of(null) with a publisher argument gives a holder
        // that is not normal and has no exception.
        return publisher != null;
    }

    public MessagePublisher getPublisher() {
        return publisher;
    }

    public Exception getException() {
        return exception;
    }
}
