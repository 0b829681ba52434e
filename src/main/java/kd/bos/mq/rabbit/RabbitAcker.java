/*
 * Acknowledges one delivered RabbitMQ message in exactly one of three ways: ack, requeue (deny) or
 * drop (discard). The three operations are synchronized and share a visit counter, so only the
 * first call takes effect and later ones return silently. The chosen outcome is kept in ackStatus
 * for isAcked, isDenied and isDiscarded. With autoAck set, only the outcome is recorded and the
 * broker is not contacted. A broker continuation timeout closes the channel's whole connection
 * before the failure is rethrown.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ChannelContinuationTimeoutException;

import java.io.IOException;
import java.util.concurrent.locks.LockSupport;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.log4j.Logger;

/**
 * 消息的回复类。
 */
public class RabbitAcker extends AbstractRabbitAcker {
	private static Logger logger = Logger.getLogger(RabbitAcker.class);
	private Channel channel;
	private boolean autoAck;
	/**
	 * Number of ack/deny/discard calls so far; only the call that sees 0 acts.
	 */
	private int visitStatus = 0;
	/**
	 * 0 = undecided, 1 = acked, 2 = denied, 3 = discarded.
	 */
	private int ackStatus = 0;
	private RabbitConsumer.AckedCallBack ackedCallback;
	
	public RabbitAcker(Channel channel, boolean autoAck) {
		this.channel = channel;
		this.autoAck = autoAck;
	}

	/* (non-Javadoc)
	 * @see kd.bos.mq.rabbit.AbstractRabbitAcker#setAckedCallBack(kd.bos.mq.rabbit.RabbitConsumer.AckedCallBack)
	 */
	@Override
	protected void setAckedCallBack(RabbitConsumer.AckedCallBack ackedCallback) {
		this.ackedCallback = ackedCallback;
	}

	/* (non-Javadoc)
	 * @see kd.bos.mq.rabbit.AbstractRabbitAcker#hasDone()
	 */
	@Override
	public boolean hasDone() {
		// True once any of the three operations was entered, even if its broker call then failed.
		return visitStatus > 0;
	}

	@Override
	public synchronized void ack(String messageId) {
		if (visitStatus++ > 0) {
			return;
		}
		// Status is set before the broker call and stays set if basicAck throws.
		ackStatus = 1;
		if (!autoAck) {
			// messageId must be a decimal delivery tag; a non-numeric id throws
			// NumberFormatException after the counter has already advanced.
			final long deliveryTag = toTag(messageId);
			try {
				channel.basicAck(deliveryTag, false);
				// The callback runs only after a successful manual ack, never for deny, discard or
				// autoAck.
				if (ackedCallback != null) {
					ackedCallback.call();
				}
			} catch (IOException e) {
				if (e instanceof ChannelContinuationTimeoutException) {
					try {
						logger.warn("Channel ack timeout, To close this channel", e);
						channel.getConnection().close();
					} catch (IOException e2) {
						logger.error("Channel ack timeout, close this channel failed", e2);
						throw new KDException(BosErrorCode.rabbitmqException,"Channel ack timeout, close this channel failed ",e2);
					}
					
				} 
				throw new KDException(BosErrorCode.rabbitmqException, "can't ack the message "+ deliveryTag, e);
			}
		}
	}

	private long toTag(String messageId) {
		return Long.parseLong(messageId);
	}

	@Override
	public synchronized void deny(String messageId) {
		if (visitStatus++ > 0) {
			return;
		}
		ackStatus = 2;
		if (!autoAck) {
			final long deliveryTag = toTag(messageId);
			try {
				// Pauses half a second, still holding this acker's lock, then rejects with
				// requeue=true so the broker redelivers the message.
				LockSupport.parkNanos(1000L*1000L*1000L/2);
				channel.basicReject(deliveryTag, true);
			} catch (IOException e) {
				if (e instanceof ChannelContinuationTimeoutException) {
					try {
						logger.warn("Channel deny timeout, To close this channel", e);
						channel.getConnection().close();
					} catch (IOException e2) {
						logger.error("Channel deny timeout, close this channel failed", e2);
						throw new KDException(BosErrorCode.rabbitmqException,"Channel deny timeout, close this channel failed ",e2);
					}
				}
				throw new KDException(BosErrorCode.rabbitmqException, "can't deny the message " + deliveryTag, e);
			}
		}

	}

	@Override
	public synchronized void discard(String messageId) {
		if (visitStatus++ > 0) {
			return;
		}
		ackStatus = 3;
		if (!autoAck) {
			final long deliveryTag = toTag(messageId);
			try {
				// requeue=false: the broker drops the message, or dead-letters it if the queue is
				// set up for that.
				channel.basicReject(deliveryTag, false);
			} catch (IOException e) {
				if (e instanceof ChannelContinuationTimeoutException) {
					try {
						logger.warn("Channel discard timeout, To close this channel", e);
						channel.getConnection().close();
					} catch (IOException e2) {
						logger.error("Channel discard timeout, close this channel failed", e2);
						throw new KDException(BosErrorCode.rabbitmqException,"Channel discard timeout, close this channel failed ",e2);
					}
				}
				throw new KDException(BosErrorCode.rabbitmqException, "can't discard the message " + deliveryTag, e);
			}
		}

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
