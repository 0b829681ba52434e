package kd.bos.mq.rocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.exception.RemotingConnectException;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.ResponseCode;
import org.apache.rocketmq.remoting.protocol.subscription.SubscriptionGroupConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.exception.KDException;
import kd.bos.mq.MQTestSupport;
import kd.bos.rocketmq.RocketInfo;

/**
 * A name server and one broker run in this JVM on loopback, with a small store in a temp folder.
 */
class RocketMQTopicUtilTest {

    private static final String CLUSTER = "DefaultCluster";

    @TempDir
    static Path store;

    private static NamesrvController namesrv;
    private static BrokerController broker;
    private static String brokerAddr;
    private static RocketInfo info;
    private static DefaultMQAdminExt admin;

    @BeforeAll
    static void startCluster() throws Exception {
        // no self-signed certificates to make
        System.setProperty("tls.server.mode", "disabled");
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(store + "/kvConfig.json");
        namesrvConfig.setConfigStorePath(store + "/namesrv.properties");
        namesrv = new NamesrvController(namesrvConfig, serverConfig(), new NettyClientConfig());
        assertTrue(namesrv.initialize());
        namesrv.start();
        String namesrvAddr = "127.0.0.1:" + namesrv.getRemotingServer().localListenPort();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr(namesrvAddr);
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerClusterName(CLUSTER);
        brokerConfig.setReviveQueueNum(1);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(store + "/broker");
        storeConfig.setStorePathCommitLog(store + "/broker/commitlog");
        storeConfig.setMappedFileSizeCommitLog(1024 * 1024);
        storeConfig.setMappedFileSizeConsumeQueue(20 * 1000);
        storeConfig.setHaListenPort(freePort());
        broker = new BrokerController(brokerConfig, serverConfig(), new NettyClientConfig(), storeConfig);
        assertTrue(broker.initialize());
        broker.start();
        brokerAddr = broker.getBrokerAddr();

        info = new RocketInfo(CLUSTER, namesrvAddr);
        admin = RocketMQTopicUtil.getAdminExt(info, null);
        // a registration before the broker has seen the name server up goes nowhere
        MQTestSupport.await(() -> {
            broker.registerBrokerAll(true, false, true);
            return call(() -> admin.examineBrokerClusterInfo().getClusterAddrTable().containsKey(CLUSTER));
        });
        // a group left on the broker by an earlier run of the host
        SubscriptionGroupConfig earlier = new SubscriptionGroupConfig();
        earlier.setGroupName("group_earlier");
        admin.createAndUpdateSubscriptionGroupConfig(brokerAddr, earlier);
    }

    @AfterAll
    static void stopCluster() {
        broker.shutdown();
        namesrv.shutdown();
    }

    @Test
    void createTopicSetsQueueCountsAndKeepsAnExistingTopic() throws Exception {
        assertTrue(RocketMQTopicUtil.createTopic(info, "topic_create", 3, null));
        assertEquals(3, admin.examineTopicConfig(brokerAddr, "topic_create").getReadQueueNums());
        assertEquals(3, admin.examineTopicConfig(brokerAddr, "topic_create").getWriteQueueNums());

        assertTrue(RocketMQTopicUtil.createTopic(info, "topic_create", 5, null));
        assertEquals(3, admin.examineTopicConfig(brokerAddr, "topic_create").getWriteQueueNums());
    }

    @Test
    void deleteTopicRemovesItFromNameServerAndBroker() throws Exception {
        RocketMQTopicUtil.createTopic(info, "topic_delete", 2, null);
        MQTestSupport.await(() -> routed("topic_delete"));

        assertTrue(RocketMQTopicUtil.deleteTopic(info, "topic_delete", null));
        assertFalse(routed("topic_delete"));
        assertFalse(admin.getUserTopicConfig(brokerAddr, false, 5000).getTopicConfigTable().containsKey("topic_delete"));
    }

    @Test
    void subscriptionGroupIsCreatedThenDeleted() throws Exception {
        assertTrue(RocketMQTopicUtil.createSubscriptionGroup(info, "group_a", null));
        assertTrue(hasGroup("group_a"));
        assertTrue(RocketMQTopicUtil.deleteSubscriptionGroup(info, "group_a", null));
        assertFalse(hasGroup("group_a"));
    }

    @Test
    void groupLeftByAnEarlierRunIsCreatedAgainAfterItsDeletion() throws Exception {
        assertTrue(RocketMQTopicUtil.createSubscriptionGroup(info, "group_earlier", null));
        assertTrue(RocketMQTopicUtil.deleteSubscriptionGroup(info, "group_earlier", null));

        assertTrue(RocketMQTopicUtil.createSubscriptionGroup(info, "group_earlier", null));
        assertTrue(hasGroup("group_earlier"));
    }

    @Test
    void nameServerWithoutClusterGivesKDException() {
        RocketMQTopicUtil.createTopic(info, "topic_known", 1, null);
        RocketInfo nowhere = new RocketInfo(CLUSTER, "127.0.0.1:" + freePort());
        for (Executable job : List.<Executable>of(
            () -> RocketMQTopicUtil.createTopic(nowhere, "topic_known", 1, null),
            () -> RocketMQTopicUtil.deleteTopic(nowhere, "topic_known", null),
            () -> RocketMQTopicUtil.createSubscriptionGroup(nowhere, "group_b", null),
            () -> RocketMQTopicUtil.deleteSubscriptionGroup(nowhere, "group_b", null))) {
            assertInstanceOf(RemotingConnectException.class, assertThrows(KDException.class, job).getCause());
        }
    }

    private static NettyServerConfig serverConfig() {
        NettyServerConfig config = new NettyServerConfig();
        config.setBindAddress("127.0.0.1");
        config.setListenPort(freePort());
        return config;
    }

    private static int freePort() {
        return call(() -> {
            try (ServerSocket socket = new ServerSocket(0)) {
                return socket.getLocalPort();
            }
        });
    }

    private static boolean routed(String topic) {
        return call(() -> {
            try {
                return !admin.examineTopicRouteInfo(topic).getQueueDatas().isEmpty();
            } catch (MQClientException e) {
                assertEquals(ResponseCode.TOPIC_NOT_EXIST, e.getResponseCode());
                return false;
            }
        });
    }

    private static boolean hasGroup(String group) {
        return call(() -> admin.getUserSubscriptionGroup(brokerAddr, 5000).getSubscriptionGroupTable().containsKey(group));
    }

    private static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
