/*
 * Creates and deletes RocketMQ topics and subscription groups on every master broker of one
 * cluster. Each public operation first gets a cached, started DefaultMQAdminExt from getAdminExt
 * and the cluster's master addresses from getMasterAddrSet, which is also cached, and then works
 * on each master in turn. Before creating anything, the create operations check whether the item
 * already exists and take a distributed lock named cluster + "_" + topic or group; a broker whose
 * lock cannot be taken is skipped. Any failure is logged and rethrown as KDException carrying the
 * name server host, so a normal return is always true.
 */
package kd.bos.mq.rocket;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;
import kd.bos.util.CollectionUtils;

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.remoting.RPCHook;
import org.apache.rocketmq.remoting.protocol.ResponseCode;
import org.apache.rocketmq.remoting.protocol.body.SubscriptionGroupWrapper;
import org.apache.rocketmq.remoting.protocol.subscription.SubscriptionGroupConfig;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.apache.rocketmq.tools.admin.MQAdminExt;
import org.apache.rocketmq.tools.command.CommandUtil;

public class RocketMQTopicUtil {

    private static final Log LOGGER = LogFactory.getLog(RocketMQTopicUtil.class);

    /**
     * Admin clients keyed by cluster name + "_" + name server host. Entries are added by
     * getAdminExt and nothing in this class removes or shuts them down.
     */
    private static final Map<String, DefaultMQAdminExt> NAMESRV_ADMINEXT_MAP = new ConcurrentHashMap<>(2);
    /**
     * Master addresses are cached per cluster name + "_" + name server list and nothing here
     * refreshes the cache, so brokers added later are not seen by this class.
     */
    private static final Map<String, Set<String>> CLUSTERNAME_MASTERADDR_MAP = new ConcurrentHashMap<>(2);
    /**
     * Subscription tables are fetched once per broker address, and again after a group is deleted
     * there. Groups created by createSubscriptionGroup are not added to the cached table here.
     */
    private static final Map<String, ConcurrentMap<String, SubscriptionGroupConfig>> BROKERIP_SUBSCRIPTIONGROUP_MAP = new ConcurrentHashMap<>(2);

    /**
     * Guards only the creation of admin clients in getAdminExt; the broker operations run without
     * it.
     */
    private static final Object LOCKER = new Object();

    /**
     * For each master, a broker error with TOPIC_NOT_EXIST counts as "absent", and only then is
     * the topic created there with queueNums read queues and queueNums write queues. A broker that
     * already has the topic is left unchanged, even if its queue counts differ from queueNums.
     */
    public static boolean createTopic(RocketInfo rocketInfo, String topic, int queueNums, RPCHook rpcHook) {
        try {
            DefaultMQAdminExt mqAdminExt = RocketMQTopicUtil.getAdminExt(rocketInfo, rpcHook);
            Set<String> masterSet = getMasterAddrSet(mqAdminExt, rocketInfo.getClustername());
            for (String address : masterSet) {
                TopicConfig topicConfig = null;
                try {
                    topicConfig = mqAdminExt.examineTopicConfig(address, topic);
                } catch (MQBrokerException ex) {
                    // Every other broker error stops the whole loop, so masters later in the set
                    // are not visited and the caller gets a KDException.
                    if (ex.getResponseCode() != ResponseCode.TOPIC_NOT_EXIST) {
                        LOGGER.error("error when mqAdminExt.examineTopicConfig:", ex);
                        throw ex;
                    }
                }
                if (topicConfig == null) {
                    // The lock name depends only on cluster and topic, not on the broker, so the
                    // same lock is used for every master in the loop.
                    DLock dLock = DLock.create(rocketInfo.getClustername() + "_" + topic);
                    try {
                        // When another holder has the lock, this master is skipped for this call
                        // and the method still returns true without creating the topic there.
                        if (!dLock.tryLock()) {
                            continue;
                        }

                        topicConfig = new TopicConfig(topic);
                        topicConfig.setReadQueueNums(queueNums);
                        topicConfig.setWriteQueueNums(queueNums);
                        mqAdminExt.createAndUpdateTopicConfig(address, topicConfig);
                    } finally {
                        dLock.unlock();
                    }
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("error when RocketMQTopicUtil createTopic:", e);
            throw new KDException(e, BosErrorCode.rocketmqException,
                "error when RocketMQTopicUtil createTopic,namesrvAddr:" + rocketInfo.getHost() + ",topic:" + topic);
        }
    }

    public static boolean deleteTopic(RocketInfo rocketInfo, String topic, RPCHook rpcHook) {
        try {
            DefaultMQAdminExt mqAdminExt = RocketMQTopicUtil.getAdminExt(rocketInfo, rpcHook);
            // The topic is removed from all name servers in the client's list before it is removed
            // from the brokers. The broker side uses the cached master set.
            mqAdminExt.deleteTopicInNameServer(new HashSet<>(mqAdminExt.getNameServerAddressList()), rocketInfo.getClustername(), topic);
            Set<String> brokerAddressSet = getMasterAddrSet(mqAdminExt, rocketInfo.getClustername());
            mqAdminExt.deleteTopicInBroker(brokerAddressSet, topic);
            return true;
        } catch (Exception e) {
            LOGGER.error("error when RocketMQTopicUtil deleteTopic:", e);
            throw new KDException(e, BosErrorCode.rocketmqException,
                "error when RocketMQTopicUtil deleteTopic,namesrvAddr:" + rocketInfo.getHost() + ",topic:" + topic);
        }
    }

    public static boolean createSubscriptionGroup(RocketInfo rocketInfo, String groupName, RPCHook rpcHook) {
        try {
            DefaultMQAdminExt mqAdminExt = RocketMQTopicUtil.getAdminExt(rocketInfo, rpcHook);
            Set<String> masterSet = getMasterAddrSet(mqAdminExt, rocketInfo.getClustername());
            for (String address : masterSet) {
                // The cached table is used when present, so most calls make no remote call just to
                // check whether the group exists.
                ConcurrentMap<String, SubscriptionGroupConfig> subscriptionGroupConfigMap = BROKERIP_SUBSCRIPTIONGROUP_MAP.get(address);
                if (subscriptionGroupConfigMap == null) {
                    // 5000为超时时间
                    SubscriptionGroupWrapper allSubscriptionGroup = mqAdminExt.getUserSubscriptionGroup(address, 5 * 1000);
                    // The table is cached under the broker address on the first call for that
                    // broker. Later calls trust this snapshot until a deletion there drops it.
                    BROKERIP_SUBSCRIPTIONGROUP_MAP.put(address, allSubscriptionGroup.getSubscriptionGroupTable());
                    // Reads the same table that was just cached, so the check below runs against
                    // the cached snapshot.
                    subscriptionGroupConfigMap = allSubscriptionGroup.getSubscriptionGroupTable();
                }
                // Because a group created here is never put into the cached table, a later call
                // for the same group finds it absent again and sends
                // createAndUpdateSubscriptionGroupConfig once more under the lock.
                if (!subscriptionGroupConfigMap.containsKey(groupName)) {
                    DLock dLock = DLock.create(rocketInfo.getClustername() + "_" + groupName);
                    try {
                        if (!dLock.tryLock()) {
                            continue;
                        }
                        SubscriptionGroupConfig subscriptionGroupConfig = new SubscriptionGroupConfig();
                        subscriptionGroupConfig.setGroupName(groupName);
                        mqAdminExt.createAndUpdateSubscriptionGroupConfig(address, subscriptionGroupConfig);
                    } finally {
                        dLock.unlock();
                    }
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("error when RocketMQTopicUtil createSubscriptionGroup:", e);
            throw new KDException(e, BosErrorCode.rocketmqException, "error when RocketMQTopicUtil createSubscriptionGroup,namesrvAddr:"
                + rocketInfo.getHost() + ",groupName:" + groupName);
        }
    }

    public static boolean deleteSubscriptionGroup(RocketInfo rocketInfo, String groupName, RPCHook rpcHook) {
        try {
            DefaultMQAdminExt mqAdminExt = RocketMQTopicUtil.getAdminExt(rocketInfo, rpcHook);
            Set<String> masterSet = getMasterAddrSet(mqAdminExt, rocketInfo.getClustername());
            for (String masterIp : masterSet) {
                // A failure on one master ends the loop, so masters after it keep the group and
                // also keep their cached tables.
                mqAdminExt.deleteSubscriptionGroup(masterIp, groupName, true);
                // Dropping the cached table means the next createSubscriptionGroup for this broker
                // fetches a fresh table, which no longer lists the deleted group.
                BROKERIP_SUBSCRIPTIONGROUP_MAP.remove(masterIp);
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("error when RocketMQTopicUtil deleteSubscriptionGroup:", e);
            throw new KDException(e, BosErrorCode.rocketmqException,
                "error when RocketMQTopicUtil deleteSubscriptionGroup,namesrvAddr:" + rocketInfo.getHost() + ",groupName:" + groupName);
        }
    }

    /**
     * The key joins the cluster name with the string form of the client's name server list. For
     * example, cluster "c1" with one name server gives "c1_[host:port]".
     */
    private static Set<String> getMasterAddrSet(MQAdminExt mqAdminExt, String clusterName) throws Exception {
        String key = clusterName + "_" + mqAdminExt.getNameServerAddressList();
        if (CLUSTERNAME_MASTERADDR_MAP.containsKey(key)) {
            return CLUSTERNAME_MASTERADDR_MAP.get(key);
        }
        Set<String> masterSet = CommandUtil.fetchMasterAddrByClusterName(mqAdminExt, clusterName);
        // A null or empty result throws, and nothing is cached, so the next call queries the name
        // server again.
        if (CollectionUtils.isEmpty(masterSet)) {
            LOGGER.error("error when RocketMQTopicUtil fetchMasterAddrByClusterName,clusterName:" + clusterName);
            throw new KDException(BosErrorCode.rocketmqException, "error when RocketMQTopicUtil fetchMasterAddrByClusterName,namesrvAddr:"
                + mqAdminExt.getNameServerAddressList() + ",clusterName:" + clusterName);
        }
        // Two threads that miss the cache at the same time may each fetch a set. The first one
        // stored is the one kept, but each caller returns the set it fetched.
        CLUSTERNAME_MASTERADDR_MAP.putIfAbsent(key, masterSet);
        return masterSet;
    }

    /**
     * Double-checked creation under one global lock. The first caller for a key fixes the rpcHook
     * and the 5000 ms timeout; hooks passed by later callers are ignored. Each key has its own client
     * instance name, so each client talks to its own name servers.
     */
    public static DefaultMQAdminExt getAdminExt(RocketInfo rocketInfo, RPCHook rpcHook) throws MQClientException {
        // The key uses the host string from RocketInfo, which is different from the name server
        // list string used as the key in getMasterAddrSet.
        String key = rocketInfo.getClustername() + "_" + rocketInfo.getHost();
        DefaultMQAdminExt mqAdminExt = NAMESRV_ADMINEXT_MAP.get(key);
        if (mqAdminExt == null) {
            synchronized (LOCKER) {
                mqAdminExt = NAMESRV_ADMINEXT_MAP.get(key);
                if (mqAdminExt == null) {
                    mqAdminExt = new DefaultMQAdminExt(rpcHook, 5 * 1000);
                    mqAdminExt.setNamesrvAddr(rocketInfo.getHost());
                    // The instance name ends with the map key, so two keys never share a client
                    // instance name.
                    mqAdminExt.setInstanceName(RocketmqFactory.getInstanceName("demo") + "_" + key);
                    // start() runs before the client is put into the map. A thread that reads the
                    // map without the lock therefore sees only started clients, and if start
                    // throws, nothing is stored.
                    mqAdminExt.start();
                    NAMESRV_ADMINEXT_MAP.put(key, mqAdminExt);
                }
            }
        }
        return mqAdminExt;
    }


}
