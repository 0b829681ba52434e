/*
 * Builds MessagePublisher objects by passing each request to the MQFactory extension registered
 * for the region's MQ type, which is fake MQ under a lightweight deploy. Each public method first
 * picks that type. If flow bending is ready, it wraps a primary publisher and a standby publisher
 * in a FlowBendedPublisherWrapper; otherwise it returns the failover-aware primary directly. The
 * failover step pairs the primary with a publisher of the region's failover type when failover is
 * enabled and the region is not the default region. Sequential queues skip the flow-bend wrapper
 * but still get the failover-aware primary.
 */
package kd.bos.mq.support;

import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.instance.Instance;
import kd.bos.mq.Constants;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.failover.FailoverConfig;
import kd.bos.mq.failover.FailoverPublisherWrapper;
import kd.bos.mq.flowbend.FlowBendedPublisherWrapper;
import kd.bos.mq.flowbend.MQFlowBendManager;
import kd.bos.mq.flowbend.PublisherHolder;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * 消息队列构造工厂，用于创建 MessagePublisher（消息发布者）
 * 
 */
@SdkPublic
public class MQCreateFactory extends MQFactory {

	/**
	 * Extensions are looked up by the MQ type string.
	 */
	private static final ExtensionFactory<MQFactory> mqExtensionFactory = ExtensionFactory.getExtensionFacotry(MQFactory.class);

	private static final String FAKE_MQ = Constants.MQ_TYPE_FAKE;

	@Override
	public MessagePublisher createSimplePublisher(String region, String queue) {
		// Blank region or queue names are rejected here. The other public methods check at most
		// whether the region is null.
		if (StringUtils.isBlank(region) || StringUtils.isBlank(queue))
			throw new KDException(BosErrorCode.mqException, "region or queue should not been empty: " + region + "/" + queue);

		String type = FAKE_MQ;
		if (!Instance.isLightWeightDeploy())
			type = QueueManager.getMQType(region);

		//是否开启流量压将组件
		if(MQFlowBendManager.isFlowBendReady()){
			// The QueueDef is needed only on the flow-bend path, to see whether the queue is
			// sequential. A missing QueueDef throws before any publisher is built.
			QueueDef queueDef = QueueManager.get(region, queue);
			checkQueueDef(region, queue, queueDef);

			// Copied into a final local because type is reassigned above and the lambda cannot
			// capture it.
			final String primaryType = type;
            return createSimpleFlowBendedPublisher(queueDef, () -> {
                return createFailoverMessagePublisher(region, queue, primaryType); //确保主备是同一种语义的 Publisher
            }, (String standbyMQType) -> {
                // The standby comes straight from the standby type's factory, so it never gets the
                // failover wrapper.
                return mqExtensionFactory.getExtension(standbyMQType)
                        .createSimplePublisher(region, queue); //注意：这里并不是 Failover 模式
            });
		}

		return createFailoverMessagePublisher(region, queue, type);
	}

	/**
	 * The primary is created through the supplier, which includes failover. The standby is created
	 * by passing the current standby MQ type to simpleCreator.
	 */
	private static MessagePublisher createSimpleFlowBendedPublisher(QueueDef queueDef,
                                                                    Supplier<MessagePublisher> primaryFailOverCreator,
                                                                    Function<String, MessagePublisher> simpleCreator) {

	    // 确保主备是同一种语义的 Publisher
	    if (queueDef.isSequential()) { //顺序消息不使用压降，但是需要保持同一种语义的 Publisher
            // The primary is returned alone, so a sequential queue never goes through the
            // flow-bend gateway.
            return primaryFailOverCreator.get();
        }

        // 此处我们无法向外抛出异常，需要将其转成 PublisherHolder.of(Throwable exception) 形式
        PublisherHolder primary;
        // Creation failures are stored in the holder instead of being thrown, so a publisher is
        // still returned when either side cannot be built, and the wrapper gets the failure.
        try {
            primary = PublisherHolder.of(primaryFailOverCreator.get());
        } catch (Exception e) {
            primary = PublisherHolder.of(e);
        }
        PublisherHolder standby;
        try {
            // The standby type is read when the publisher is created, so a later change only
            // affects publishers created after it.
            String standbyMQType = MQFlowBendManager.standbyMQType();
            standby = PublisherHolder.of(simpleCreator.apply(standbyMQType));
        } catch (Exception e) {
            standby = PublisherHolder.of(e);
        }
        // The gateway and the lock mode are also taken once, at creation time.
        return new FlowBendedPublisherWrapper(primary,
                standby,
                MQFlowBendManager.getFlowBender().getGateWay(),
                MQFlowBendManager.isLockMode());
    }

	/**
	 * Requires a non-null region, because region.equals is called when failover is enabled.
	 */
	private static MessagePublisher createFailoverMessagePublisher(String region, String queue, String type) {
		MessagePublisher originPublisher = mqExtensionFactory.getExtension(type).createSimplePublisher(region, queue);

		/** 接入异地灾备机制 */
		if (FailoverConfig.MQ_FAILOVER_ENABLE && !region.equals(MQFlowBendManager.DEFAULT_REGION)) {
			String failoverMqType = FailoverConfig.getMQType(region);
			// The wrapper gets the real queue name, while both publishers are created from the
			// plain region and queue.
			String queueRealName = QueueManager.getRealQueueName(region, queue);

			// The failover publisher is created by the failover type's own factory, for the same
			// region and queue.
			MessagePublisher failoverPublisher = mqExtensionFactory.getExtension(failoverMqType).createSimplePublisher(region, queue);
			return new FailoverPublisherWrapper(region, queueRealName, originPublisher, failoverPublisher);
		}
		return originPublisher;
	}

	@ScriptDeprecated
    @Override
    public MessagePublisher $createPublisherWithAppid(String region, QueueDef queueDef, String appid) {
        // Only a null region is rejected. The QueueDef is passed on as given.
        if (region == null)
            throw new KDException(BosErrorCode.rocketmqConfiguration, "region cann`t been null: " + region + "/" + queueDef);

        String type = FAKE_MQ;
        if (!Instance.isLightWeightDeploy())
            type = QueueManager.getMQType(region);

        //是否开启流量压将组件
        if (MQFlowBendManager.isFlowBendReady()) {

            final String primaryType = type;
            return createSimpleFlowBendedPublisher(queueDef, () -> {
                return createFailoverPublisherWithAppid(region, queueDef, appid, primaryType); //确保主备是同一种语义的 Publisher
            }, (String standbyMQType) -> {
                return mqExtensionFactory.getExtension(standbyMQType)
                        .$createPublisherWithAppid(region, queueDef, appid); //注意：这里并不是 Failover 模式
            });
        }

        return createFailoverPublisherWithAppid(region, queueDef, appid, type);
    }

    private static MessagePublisher createFailoverPublisherWithAppid(String region, QueueDef queueDef, String appid, String type) {
        MessagePublisher originPublisher = mqExtensionFactory.getExtension(type).$createPublisherWithAppid(region, queueDef, appid);

        /** 接入异地灾备机制 */
        if (FailoverConfig.MQ_FAILOVER_ENABLE && !region.equals(MQFlowBendManager.DEFAULT_REGION)) {
            String failoverMqType = FailoverConfig.getMQType(region);
            // The real queue name includes the appid, unlike in the other failover helpers.
            String queueRealName = QueueManager.getRealQueueNameWithAppid(region, queueDef.getName(), appid);

            MessagePublisher failoverPublisher = mqExtensionFactory.getExtension(failoverMqType).$createPublisherWithAppid(region, queueDef, appid);
            return new FailoverPublisherWrapper(region, queueRealName, originPublisher, failoverPublisher);
        }
        return originPublisher;
    }

	@Override
	@ScriptDeprecated
	public MessagePublisher $createPublisherWithRealQueueName(String region, String realQueueName) {
		// Neither argument is checked here.
		String type = FAKE_MQ;
		if (!Instance.isLightWeightDeploy())
			type = QueueManager.getMQType(region);

        //是否开启流量压将组件
        if (MQFlowBendManager.isFlowBendReady()) {

            // 与定序消息逻辑一致，不处理定序消息的压降
            QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName(region, realQueueName);
            // An unknown real queue name throws, but only when flow bending is ready.
            checkQueueDef(region, realQueueName, queueDef);

            final String primaryType = type;
            return createSimpleFlowBendedPublisher(queueDef, () -> {
                return getFailoverMessagePublisherWithRealQueueName(region, realQueueName, primaryType); //确保主备是同一种语义的 Publisher
            }, (String standbyMQType) -> {
                return mqExtensionFactory.getExtension(standbyMQType)
                        .$createPublisherWithRealQueueName(region, realQueueName); //注意：这里并不是 Failover 模式
            });
        }

        return getFailoverMessagePublisherWithRealQueueName(region, realQueueName, type);
    }

    private static void checkQueueDef(String region, String queueName, QueueDef queueDef) {
        if (queueDef == null) {
            throw new KDException(BosErrorCode.mqException, String.format("Could not found QueueDef; Invalid region or queue[region:%s, queue:%s], please check your mq configuration", region, queueName));
        }
    }

    private static MessagePublisher getFailoverMessagePublisherWithRealQueueName(String region, String realQueueName, String type) {
		MessagePublisher originPublisher = mqExtensionFactory.getExtension(type).$createPublisherWithRealQueueName(region, realQueueName);

		/** 接入异地灾备机制 */
		if (FailoverConfig.MQ_FAILOVER_ENABLE && !region.equals(MQFlowBendManager.DEFAULT_REGION)) {
			String failoverMqType = FailoverConfig.getMQType(region);

			MessagePublisher failoverPublisher = mqExtensionFactory.getExtension(failoverMqType).$createPublisherWithRealQueueName(region, realQueueName);
			// The realQueueName passed in is given to the wrapper unchanged.
			return new FailoverPublisherWrapper(region, realQueueName, originPublisher, failoverPublisher);
		}
		return originPublisher;
	}

	@Override
	public MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy partitionStrategy) {
		// Only a null region is rejected, and the message still names the queue.
		if (region == null)
			throw new KDException(BosErrorCode.mqConfiguration, "region cann`t been null: " + region + "/" + queue);

		String type = FAKE_MQ;
		if (!Instance.isLightWeightDeploy())
			type = QueueManager.getMQType(region);

        //是否开启流量压将组件
        if (MQFlowBendManager.isFlowBendReady()) {
            // The lookup by region and queue, and the check after it, run only on the flow-bend
            // path, the same as in createSimplePublisher.
            QueueDef queueDef = QueueManager.get(region, queue);
            checkQueueDef(region, queue, queueDef);

            final String primaryType = type;
            return createSimpleFlowBendedPublisher(queueDef, () -> {
                return getFailoverPartitionPublisher(region, queue, partitionStrategy, primaryType); //确保主备是同一种语义的 Publisher
            }, (String standbyMQType) -> {
                return mqExtensionFactory.getExtension(standbyMQType)
                        .createPartitionPublisher(region, queue, partitionStrategy); //注意：这里并不是 Failover 模式
            });
        }

        return getFailoverPartitionPublisher(region, queue, partitionStrategy, type);

    }

    private static MessagePublisher getFailoverPartitionPublisher(String region, String queue, PartitionStrategy partitionStrategy, String type) {
        // The same partitionStrategy instance is passed to both the primary and the failover
        // publisher.
        MessagePublisher originPublisher = mqExtensionFactory.getExtension(type).createPartitionPublisher(region, queue, partitionStrategy);

        /** 接入异地灾备机制 */
        if (FailoverConfig.MQ_FAILOVER_ENABLE && !region.equals(MQFlowBendManager.DEFAULT_REGION)) {
            String failoverMqType = FailoverConfig.getMQType(region);
            String queueRealName = QueueManager.getRealQueueName(region, queue);

            MessagePublisher failoverPublisher = mqExtensionFactory.getExtension(failoverMqType).createPartitionPublisher(region, queue, partitionStrategy);
            return new FailoverPublisherWrapper(region, queueRealName, originPublisher, failoverPublisher);
        }
        return originPublisher;
    }


}
