/*
 * Deletes a RabbitMQ queue in the inherited region, by logical name or by real name, then removes
 * its consumer through QueueManager; success returns true and any failure becomes a KDException.
 */
package kd.bos.mq.support.dynamic;

import com.rabbitmq.client.Channel;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.support.QueueManager;

/**
 * 动态队列管理实现类
 *
 */
public class DynamicRabbitQueueManager extends AbstractDynamicQueueManager {

	@Override
	public boolean deleteQueue(String queueName) {
		try {
			String realName = QueueManager.getRealQueueName(region, queueName);
			// try-with-resources closes the channel even when queueDelete throws.
			try (Channel channel = ChannelFactory.getChannel(region)) {
				channel.queueDelete(realName);

			}
			// Reached only after the broker delete succeeds, so a failed delete leaves the
			// consumer registered.
			QueueManager.removeConsumer(realName);
			return true;
		} catch (Exception e) {
			throw new KDException(BosErrorCode.mqException, "deleteQueue:" + queueName, e);
		}
	}

	@Override
	public boolean deleteQueueByRealName(String realQueueName) {
		try {
			try (Channel channel = ChannelFactory.getChannel(region)) {
				channel.queueDelete(realQueueName);

			}
			QueueManager.removeConsumer(realQueueName);
			return true;
		} catch (Exception e) {
			// Reports the real name, while deleteQueue reports the caller's logical name.
			throw new KDException(BosErrorCode.mqException, "deleteQueue:" + realQueueName, e);
		}
	}

}
