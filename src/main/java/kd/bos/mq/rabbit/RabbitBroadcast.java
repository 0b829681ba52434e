/*
 * Implements cluster-wide broadcast over RabbitMQ fanout exchanges. Each instance consumes through
 * its own exclusive, auto-delete queue bound to the cluster exchange. In an app-split deployment
 * it also gets one queue per supported app, and the consumer channels are kept in static fields. A
 * timer re-creates consumers whose channel is gone and re-declares the others, restarting
 * consumption when a queue has no consumer. Publishing goes through lazily built producer channels
 * that are rebuilt under a shared lock when closed, and a publish failure aborts the producer's
 * connection so the next call builds a new channel.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.Constants;
import kd.bos.mq.broadcast.Broadcast;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.broadcast.Configure;
import kd.bos.mq.support.QueueManager;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

public class RabbitBroadcast extends Broadcast {

	/**
	 * The optional debug tag property is appended, keeping debug instances on a separate exchange.
	 */
	protected static final String EXCHANGE_NAME = "exchange_fanout_" + Instance.getClusterName() + System.getProperty("mq.debug.queue.tag","");

	protected final static String EXCHANGE_REGION = "broadcast";

	protected final static String EXCHANGE_TYPE = "fanout";

	private static final Log logger = LogFactory.getLog(RabbitBroadcast.class);

	// 集群独占一个，所有全局创建一次即可
	private static Channel consumerChannel;

	// app拆分，应用范围内独占一个
	private static Map<String, Channel> appConsumersChannels = new HashMap<>();

	private static Map<String, Channel> appProducerChannels = new ConcurrentHashMap<>();

	static {

		// The monitor only runs when the broadcast region uses RabbitMQ and the deployment is not
		// lightweight.
		String mqType = QueueManager.getMQType(EXCHANGE_REGION);

		if (Constants.MQ_TYPE_RABBIT.equals(mqType) && !Instance.isLightWeightDeploy()) {

			Timer timer = new Timer("MQConsumerChannelMonitor");

			// First check after 5 minutes, then every 5 minutes.
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if (ChannelFactory.isChannelNeedReBuild(consumerChannel)) {
						try {
							logger.error("broadcast consumer mqchannel is closed,re regist ");
							regist(null);
						} catch (Exception e) {
							logger.error("regist broadcast consumer error,can't init mqchannel", e);
						}
					} else {
					    reRegist(null, consumerChannel);
                    }
					if (Instance.isAppSplit()) {
						appConsumersChannels.forEach((appid, channel) -> {
							if (ChannelFactory.isChannelNeedReBuild(channel)) {
								try {
									regist(appid);
								} catch (Exception e) {
									logger.error(
											"registe app broadcast consumer error,can't init mqchannel,app is " + appid,
											e);
								}
							} else {
								reRegist(appid, channel);
							}
						});
					}
				}
			}, 1000 * 60 * 5, 1000 * 60 * 5);
		}
	}

	/**
	 * Class-level lock serialises concurrent registrations. If any declare or consume step throws,
	 * the new channel is not stored.
	 */
	private static synchronized void regist(String appId) throws IOException {
		Channel channel = ChannelFactory.getChannel(EXCHANGE_REGION);
		final String exchangeName = getAppExchangeName(appId);
		channel.exchangeDeclare(exchangeName, EXCHANGE_TYPE);
		Map<String, Object> argumentMap = getArgumentMap();
        // Non-durable, exclusive, auto-delete queue: it belongs to this connection and goes away
        // with it.
        final String queueName = channel.queueDeclare(getBroadcastQueueName(appId), false, true, true,
			argumentMap).getQueue();
		channel.queueBind(queueName, exchangeName, "");
		RabbitBroadcastConsumer consumer = new RabbitBroadcastConsumer(channel);
		// Manual acknowledgement (autoAck=false); RabbitBroadcastConsumer handles deliveries on
		// this channel.
		channel.basicConsume(queueName, false, argumentMap, consumer);
		if (StringUtils.isEmpty(appId)) {
			consumerChannel = channel;
		} else {
			appConsumersChannels.put(appId, channel);
		}
	}

	/**
	 * Declarations are repeated on the live channel, which leaves existing ones unchanged. A
	 * consumer is started under the fixed tag "kd-<queue>" only when the broker reports zero
	 * consumers. Errors are logged, not thrown.
	 */
	private static void reRegist(String appId, Channel channel){
        Map<String, Object> argumentMap = getArgumentMap();
        final String queueName = getBroadcastQueueName(appId);
        try {
            String exchangeName = getAppExchangeName(appId);
            channel.exchangeDeclare(exchangeName, EXCHANGE_TYPE);
            channel.queueDeclare(getBroadcastQueueName(appId), false, true, true,
                    argumentMap);
            channel.queueBind(queueName, exchangeName, "");
            long consumerCount = channel.consumerCount(queueName);
            if (consumerCount == 0) {
                logger.warn(queueName+ " consumerCount=0,restart consumer now");
                RabbitBroadcastConsumer consumer = new RabbitBroadcastConsumer(channel);
                String consumerTag = "kd-" + queueName;
                channel.basicConsume(queueName, false, consumerTag, false, false, argumentMap, consumer);
            }
        } catch (IOException e) {
            logger.error(queueName+ " reRegist error:",e);
        }
    }

	/**
	 * Example: instance "i1" gives "broadcast_i1", and with app "fi" gives "broadcast_i1_fi".
	 */
	private static String getBroadcastQueueName(String appId) {
		if (StringUtils.isEmpty(appId)) {
			return "broadcast_" + Instance.getInstanceId();
		}
		return "broadcast_" + Instance.getInstanceId() + '_' + appId;
	}

	private static String getAppExchangeName(String appId) {
		if (StringUtils.isEmpty(appId)) {
			return EXCHANGE_NAME;
		} else {
			return EXCHANGE_NAME + '_' + appId;
		}
	}

    private static Map<String, Object> getArgumentMap(){
        return new HashMap<String, Object>() {{
            // Caps each queue at one million messages; RabbitMQ then drops from the head. The same
            // map is also passed as consumer arguments.
            put("x-max-length", 1000000);
            put("kd-instanceId", Instance.getInstanceId());
            put("kd-ip", NetAddressUtils.getLocalIpAddress());
        }};
    }

	@Override
	public void registerBroadcastConsumer() {
		try {
			// The cluster-wide consumer is always registered first. App consumers follow only when
			// app-split, the id list is non-null and the app supports broadcast. A failure midway
			// leaves the earlier registrations in place.
			regist(null);
			if (!Instance.isAppSplit()) {
				return;
			}

			String[] appIds = Instance.getAppIds();

			if (appIds == null) {
				return;
			}

			Set<String> supportedAppids = Configure.getSupportBroadcastAppids();

			for (String appId : appIds) {
				if (supportedAppids.contains(appId)) {
					regist(appId);
				}
			}

		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.rabbitmqException, "can't init mqchannel");
		}

	}


	@Override
	public void broadcastMessage(byte[] message) {
        if (broadcastDisable()) {
            return;
        }
		Channel ch = null;
		try {
			ch = getBroadcastProducerChannel();
			// Empty routing key and no properties; a fanout exchange delivers to every bound queue
			// regardless.
			ch.basicPublish(EXCHANGE_NAME, "", null, message);
		} catch (IOException e) {
			try {
                if (ch != null) {
					Connection con = ch.getConnection();
					// Aborting the connection makes the rebuild check fail on the next call, so a
					// new channel is requested.
					con.abort();
				}
			} catch (Exception ee) {
				logger.error("broadcast Message exception", ee);
			}
			throw new KDException(e, BosErrorCode.rabbitmqException, "boradcast message error ");
		}
	}

    private boolean broadcastDisable() {
        return Boolean.getBoolean("boradcast.disable");
    }

    /**
     * Per-instance cache, built on first use by getBroadcastProducerChannel.
     */
    private Channel producerChannel ;

	private Channel getBroadcastProducerChannel() {
		if (!ChannelFactory.isChannelNeedReBuild(producerChannel)) {
			return producerChannel;
		}
		// Double-checked: only one thread rebuilds, and the others reuse the channel it stored.
		synchronized (BroadcastService.class) {
			if (ChannelFactory.isChannelNeedReBuild(producerChannel)) {
				Channel channel;
				try {
					channel = ChannelFactory.getChannel(EXCHANGE_REGION);
					if (channel == null) {
						throw new KDException(BosErrorCode.mqException, "get mqchannel  is null");
					}
					channel.exchangeDeclare(EXCHANGE_NAME, EXCHANGE_TYPE);
					producerChannel = channel;
				} catch (IOException e) {
					throw new KDException(e, BosErrorCode.rabbitmqException, "can't create channel");
				}
			}
		}
		return producerChannel;
	}

	@Override
	public void broadcastMessage(String appid, byte[] message) {
        if (broadcastDisable()) {
            return;
        }
		// Checked before the split test, so an unsupported app is refused even when the shared
		// exchange would be used.
		if (!Configure.getSupportBroadcastAppids().contains(appid)) {
			throw new KDException(BosErrorCode.mqException, "app " + appid + " not support broadcast");
		}
		try {
			if (Instance.isAppSplit()) {
				getBroadcastProducerChannel(appid).basicPublish(getAppExchangeName(appid), "", null, message);
			} else {
				getBroadcastProducerChannel().basicPublish(EXCHANGE_NAME, "", null, message);
			}
		} catch (IOException e) {
			try {
				// Fetches, or builds, the app's producer channel and aborts its connection; errors
				// there are only logged.
				Connection con = getBroadcastProducerChannel(appid).getConnection();
				con.abort();
			} catch (Exception ee) {
				logger.error("broadcast Message exception", ee);
			}
			throw new KDException(e, BosErrorCode.rabbitmqException, appid + " appboradcast message error ");
		}

	}

	/**
	 * Same double-checked rebuild as the parameterless variant, but per app. The channel is cached
	 * in a concurrent map and the BroadcastService lock is shared with that variant.
	 */
	private Channel getBroadcastProducerChannel(String appid) {
		Channel producerChannel = appProducerChannels.get(appid);
		if (!ChannelFactory.isChannelNeedReBuild(producerChannel)) {
			return producerChannel;
		}
		synchronized (BroadcastService.class) {
			if (ChannelFactory.isChannelNeedReBuild(producerChannel)) {
				Channel channel;
				try {
					channel = ChannelFactory.getChannel(EXCHANGE_REGION);
					if (channel == null) {
						throw new KDException(BosErrorCode.mqException, appid + " get app mqchannel  is null");
					}
					channel.exchangeDeclare(getAppExchangeName(appid), EXCHANGE_TYPE);
					producerChannel = channel;
					appProducerChannels.put(appid, producerChannel);
				} catch (IOException e) {
					throw new KDException(e, BosErrorCode.rabbitmqException, appid + " can't create channel");
				}
			}
		}
		return producerChannel;
	}
}
