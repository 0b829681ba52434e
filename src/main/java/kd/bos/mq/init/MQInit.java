/*
 * Starts the message-queue layer from the UsageConfig regions. init first loads per-queue appid
 * overrides from a system property. It then probes broker connectivity through a demo region and
 * queue, retrying and exiting the process if the probe never succeeds. Next it registers every
 * region's queues with QueueManager and decides for each queue whether this node consumes it.
 * Sequential queues consumed here are grouped by appid, and one elector per appid starts their
 * lazy consumers when this node becomes master and stops them when it loses mastership. The inited
 * flag is set near the end and releases callers blocked in waitForMQFinishInit.
 */
package kd.bos.mq.init;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.instance.AppGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.Constants;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.config.RegionDef;
import kd.bos.mq.config.UsageConfig;
import kd.bos.mq.flowbend.MQFlowBendManager;
import kd.bos.mq.flowbend.PublisherCreator;
import kd.bos.mq.flowbend.event.MQConsumerReBuildEvent;
import kd.bos.mq.flowbend.event.MQConsumerReBuildEventHandler;
import kd.bos.mq.flowbend.health.MQPingPong;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.rabbit.RabbitConsumer;
import kd.bos.mq.support.ConfigForInitConsumer;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.ConsumerSupport;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.partition.QueueMetaManager;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;

public class MQInit {
	private static final Log logger = LogFactory.getLog("stdot");

	/**
	 * Set only after regions, the broadcast service, the sequential electors and the group
	 * listener are all registered; waitForMQFinishInit polls it.
	 */
	private static final AtomicBoolean inited = new AtomicBoolean(false);
	/**
	 * Appid overrides keyed "region.queue". initConfigQueueDeploy fills this before initRegion
	 * reads it, and putIfAbsent keeps the first value seen for a key.
	 */
	private static final Map<String, String> deployConfig = new HashMap<>(8);

	private static final String CHECK_CONNECTED = "check connected";
	private static final String MQ_CHECK_CONNECTION_ENABLE = "mq.check.connection.enable";
	private static final String DEMO_REGION = "demo";
	private static final String DEMO_QUEUE = "demo_queue";

	/**
	 * Order matters here. Overrides must be loaded before regions read them, and the connection
	 * probe runs before any region, so an unreachable broker ends the process before consumers
	 * register. A failure in one region is logged and the remaining regions still initialize. With
	 * no config or no regions, init returns early and inited stays false.
	 */
	public static void init() {
		UsageConfig config = UsageConfig.get();
		if (config == null || config.getRegions() == null) {
			return;
		}
		initConfigQueueDeploy();
		checkConnected(config);
		for (RegionDef region : config.getRegions()) {

			try {
				initRegion(region);
			} catch (Exception t) {
				logger.error("init mq for region " + region + " error", t);
			}
		}
		BroadcastService.start();
		initSequentialQueueElect();
		AppGroup.registGroupListener(new MQAppGroupListener());
		inited.set(true);
		QueueMetaManager.startQueueMetaManage();
		// setFlowBendReady inside initMQFlowBendWork makes this condition false afterwards, so the
		// handler and ping task are wired at most once per process.
		if (MQFlowBendManager.isFlowBendEnable() && !MQFlowBendManager.isFlowBendReady()) {
			initMQFlowBendWork();
		}
	}

	private static void initMQFlowBendWork() {
		MQFlowBendManager.getFlowBender().registerEventHandler(MQConsumerReBuildEvent.class,
				new MQConsumerReBuildEventHandler());
		MQPingPong.startPingTask(MQFlowBendManager.getFlowBender());
		MQFlowBendManager.setFlowBendReady();
	}

	/**
	 * Probes the broker type resolved for the demo region and, when flow-bend is enabled, the
	 * standby broker type too.
	 */
	private static void checkConnected(UsageConfig config) {
		// check connect active MQ

		doCheckConnected(config, QueueManager.getMQType(DEMO_REGION));

		// check connect standby MQ
		if (MQFlowBendManager.isFlowBendEnable()) {
			doCheckConnected(config, MQFlowBendManager.standbyMQType());
		}
	}

	/**
	 * Does nothing when the isMC property is "true". Otherwise it registers the demo queue and
	 * swaps in a temporary MQ context for the probe, restoring the caller's context in finally.
	 * The probe runs only when mq.check.connection.enable is not false, the type is known and not
	 * pigeon, and consumers are being initialized.
	 */
	private static void doCheckConnected(UsageConfig config, String mqType) {
		String isMCString = SystemProperties.getWithEnv("isMC");
		if ("true".equalsIgnoreCase(isMCString)) {
			return;
		}

		// Create a test region and queue for trial connection before formal
		// initialization
		initCheckConnectionQueue(config);

		RequestContext requestContextCurrent = RequestContext.get();
		try {
			createTempMqRequestContext();

			boolean check = Boolean
					.parseBoolean(System.getProperty(MQ_CHECK_CONNECTION_ENABLE, "true"))
					&& (mqType != null) && !mqType.equals(Constants.MQ_TYPE_PIGEON);
			if (check && !ConfigForInitConsumer.isNotInitConsumer()) {
				MessagePublisher publisher;
				// Each failed attempt parks for one second, so with the default of 30 the node
				// gives up after about 30 failed publishes. It then exits with status -1 after a
				// further two-second pause. A maximum of 0 or less skips the loop and exits
				// straight away.
				int maxRetries = Integer.getInteger("mq.check.connection.max", 30);
				int retryCount = 0;
				boolean connected = false;
				while (retryCount < maxRetries && !connected) {
					// Reset on each pass so that finally closes only the publisher created in this
					// attempt.
					publisher = null;
					try {
						publisher = PublisherCreator.createOriginalSimplePublisher(mqType, DEMO_REGION,
								DEMO_QUEUE);
						publisher.publish(CHECK_CONNECTED);
						connected = true;
					} catch (Exception e) {
						LockSupport.parkNanos(1000 * 1000 * 1000L);
						retryCount++;
						logger.error("MQ service connection failed {} times! Up to {} times will shutdown down：",
								retryCount, maxRetries, e);
					} finally {
						if (publisher != null) {
							publisher.close();
						}
					}
				}
				if (!connected) {
					logger.error("MQ service checkConnected fail , will shutdown now.");
					LockSupport.parkNanos(2000 * 1000 * 1000L);
					System.exit(-1);
				}
			}
		} finally {
			RequestContext.set(requestContextCurrent);
		}
	}

	/**
	 * Registers only demo_queue of the demo region, as not consumed by this node (isCurrentApp
	 * false), so the probe has a queue to publish to. The search stops at the first region named
	 * demo, even if that region has no such queue.
	 */
	private static void initCheckConnectionQueue(UsageConfig config) {
		for (RegionDef region : config.getRegions()) {
			if (DEMO_REGION.equals(region.getName())) {
				for (QueueDef queue : region.getQueues()) {
					if (DEMO_QUEUE.equals(queue.getName())) {
						QueueManager.add(region.getName(), queue, false);
						return;
					}
				}
				return;
			}
		}
	}

	/**
	 * Gives the probe publishes a fresh context with user agent "MQ". The reference is not kept;
	 * doCheckConnected restores the previous context afterwards.
	 */
	private static void createTempMqRequestContext() {
		RequestContext rc = RequestContext.create(true);
		rc.setUserAgent("MQ");
	}

	/**
	 * Blocks the caller in 100 ms steps until init finishes. The demo region returns at once; the
	 * connection probe uses it, and the probe runs before inited is set.
	 */
	public static void waitForMQFinishInit(String region) {
		while (!DEMO_REGION.equals(region) && !inited.get()) {
			LockSupport.parkNanos(100 * 1000 * 1000);
		}
	}

	/**
	 * Appid priority for each queue, lowest first: the queue's own appid, then the region's appid
	 * when the queue has none, then a deployConfig entry. For example, region r with appid A,
	 * queue q with none and override r.q=B gives appid B, and isNeedDeploy(B) decides consumption.
	 * A queue with no appid at all is treated as consumed here. Per-queue errors are collected and
	 * logged as one warning, so the other queues still register.
	 */
	static void initRegion(RegionDef region) {
		String name = region.getName();
		if (region.getQueues() == null) {
			return;
		}
		StringBuilder logStringBuilder = new StringBuilder();
		String regionAppid = region.getAppid();
		for (QueueDef queue : region.getQueues()) {
			try {
				String queueAppid = queue.getAppid();
				if (queueAppid == null && regionAppid != null) {
					// queue適用region的appid.
					queue.setAppid(regionAppid);
					queueAppid = regionAppid;
				}
				String value = deployConfig.get(name + "." + queue.getName());
				if (StringUtils.isNotEmpty(value)) {
					queue.setAppid(value);
					queueAppid = value;
				}

				if (queueAppid != null) {
					initQueue(name, queue, isNeedDeploy(queueAppid));
				} else {
					// neither region nor queue has an appid, so set true.
					initQueue(name, queue, true);
				}
			} catch (Exception t) {
				logStringBuilder.append(t.getMessage()).append(",").append("queue=").append(queue.getName())
						.append("\n");
			}
		}
		if (logStringBuilder.length() > 0) {
			logger.warn("initRegion fail," + "region=" + region + "," + logStringBuilder);
		}
	}

	private static boolean isNeedDeploy(String appid) {
		return ConsumerSupport.isNeedDeploy(appid);
	}

	/**
	 * Maps appid ("*" when absent) to sequential queue name → region name. It holds only queues
	 * this node consumes and is read once by initSequentialQueueElect.
	 */
	private static Map<String, Map<String, String>> sequentialQueueMap = new ConcurrentHashMap<>(8);

	/**
	 * Every queue is registered with QueueManager. A sequential queue is also recorded for
	 * election, but only when this node consumes it.
	 */
	private static void initQueue(String region, QueueDef queueDef, boolean isCurrentApp) {
		QueueManager.add(region, queueDef, isCurrentApp);
		if (isCurrentApp && queueDef.isSequential()) {
			String appid = queueDef.getAppid();
			if (appid == null) {
				appid = "*";
			}
			// queueName -> regionName
			Map<String, String> sequentialQueue2regionMap = sequentialQueueMap.computeIfAbsent(appid,
					k -> new HashMap<>(2));
			sequentialQueue2regionMap.put(queueDef.getName(), region);
		}
	}

	/**
	 * Skipped when consumers are not initialized. For each deployed appid with at least one
	 * sequential queue, starts an elector whose name joins the appid with the optional
	 * mq.debug.queue.tag property. Nodes with the same name contend for a single master.
	 */
	private static void initSequentialQueueElect() {
		if (ConfigForInitConsumer.isNotInitConsumer()) {
			return;
		}
		if (!sequentialQueueMap.isEmpty()) {
			sequentialQueueMap.forEach((appid, sequentialQueue2regionMap) -> {
				if (isNeedDeploy(appid) && !sequentialQueue2regionMap.isEmpty()) {
					Elector elector = ElectFactory.getElector(
							"SequentialQueueElect_" + appid + "_" + System.getProperty("mq.debug.queue.tag", ""));
					elector.registerListener(new ElectorListener() {
						@Override
						public void notifyLostMaster() {
							// Losing mastership stops the lazy consumer of every sequential queue
							// under this appid.
							sequentialQueue2regionMap.forEach((sequentialQueueName, region) -> {
								// stop lazyConsumer
								Consumer consumer = QueueManager.getLazyInitConsumer(region, sequentialQueueName);
								consumer.$$stop();
							});

						}

						@Override
						public void notifyMaster() {
							sequentialQueue2regionMap.forEach((sequentialQueueName, region) -> {
								Consumer consumer = QueueManager.getLazyInitConsumer(region,
										sequentialQueueName);
								// Before a RabbitMQ consumer starts, its channel is replaced from
								// the region's factory when ChannelFactory reports that it needs
								// rebuilding.
								if (consumer instanceof RabbitConsumer) {
									RabbitConsumer rabbitConsumer = (RabbitConsumer) consumer;

									if (ChannelFactory
											.isChannelNeedReBuild(rabbitConsumer.getChannel())) {
										// 重新设置channel让其可用
										rabbitConsumer
												.setChannel(ChannelFactory.getChannel(region));
									}

								}
								// start lazyConsumer
								consumer.start();
							});

						}
					});
					elector.start();
				}
			});
		}
	}

	/**
	 * The property value is parsed with Properties.load, so several entries can go on separate
	 * lines. For example, "r.q=app1" assigns queue q of region r to app1. If loading throws
	 * IOException, the error is logged and no override from this call is applied.
	 */
	private static void initConfigQueueDeploy() {
		// config demo: for queue consumer
		// mq.consumer.deployAppIds.config=a.b=appid
		String config = System.getProperty("mq.consumer.deployAppIds.config");
		if (StringUtils.isNotEmpty(config)) {
			try {
				Properties prop = new Properties();
				StringReader reader = new StringReader(config);
				prop.load(reader);
				for (Iterator<Map.Entry<Object, Object>> it = prop.entrySet().iterator(); it.hasNext();) {
					Map.Entry<Object, Object> next = it.next();
					String values = next.getValue().toString();
					String key = next.getKey().toString();
					deployConfig.putIfAbsent(key, values);
				}
			} catch (IOException e) {
				logger.error("load config error,config key: mq.consumer.deployAppIds.config", e);
			}
		}
	}
}
