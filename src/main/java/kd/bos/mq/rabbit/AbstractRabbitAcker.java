/*
 * Base for message ackers that report whether a RabbitMQ message was acked, denied or discarded
 * and whether any such decision was made; instances are Serializable.
 */
package kd.bos.mq.rabbit;

import java.io.Serializable;

import kd.bos.mq.MessageAcker;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public abstract class AbstractRabbitAcker implements MessageAcker,Serializable {

    /**
     * Marked transient, so the callback is not carried along when an acker is serialized.
     */
    private transient RabbitConsumer.AckedCallBack ackedCallback;
	/**
	 * @param ackedCallback the ackedCallback to set
	 */
	protected void setAckedCallBack(RabbitConsumer.AckedCallBack ackedCallback) {
		this.ackedCallback = ackedCallback;
	}
	
    protected abstract boolean isAcked();
    
    protected abstract boolean isDenied();
    
    protected abstract boolean isDiscarded();
    
    protected abstract boolean hasDone();
}
