package kd.bos.mq.broadcast;

import static kd.bos.mq.broadcast.BroadcastPeer.CALLS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.rabbitmq.client.Channel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.mq.MQTestSupport;
import kd.bos.mq.rabbit.RabbitBroadcast;

/**
 * This JVM and a BroadcastPeer process are two instances of one cluster; the peer has app iscb.
 */
class BroadcastServiceTest {

    private static final String CLS = BroadcastPeer.class.getName();

    private static final List<String> PEER = new CopyOnWriteArrayList<>();

    private static Process peer;

    @BeforeAll
    static void start() {
        MQTestSupport.start();
        try {
            peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("java.class.path"), CLS, "peer-" + ProcessHandle.current().pid(),
                    System.getProperty("mq.server"))
                    .redirectErrorStream(true).start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(peer.getInputStream()))
                .lines().forEach(PEER::add));
        reader.setDaemon(true);
        reader.start();
        MQTestSupport.await(() -> PEER.contains("READY"));
    }

    @AfterAll
    static void stop() {
        if (peer != null) {
            peer.destroyForcibly();
        }
    }

    private static void awaitPeer(String... args) {
        for (String arg : args) {
            MQTestSupport.await(() -> PEER.contains("CALL " + arg));
        }
    }

    @Test
    void broadcastRunsOnOtherInstancesAndOnSelfOnlyWhenAskedAndIsAcked() {
        BroadcastService.broadcastMessage(CLS, "call", new Object[] {"other1"});
        BroadcastService.boradcastMessage(CLS, "call", new Object[] {"other2"});
        BroadcastService.broadcastMessageContainSelf(CLS, "call", new Object[] {"all"});
        awaitPeer("other1", "other2", "all");
        MQTestSupport.await(() -> CALLS.contains("all"));
        assertFalse(CALLS.contains("other1") || CALLS.contains("other2"));
        assertEquals(1, Collections.frequency(PEER, "CALL other1"));

        // Every broadcast queue of both instances ends empty: each message handled was acked.
        String vhost = URLDecoder.decode(System.getenv().getOrDefault("MQ_TEST_VHOST", "%2f"), StandardCharsets.UTF_8);
        MQTestSupport.await(() -> {
            try {
                Process p = new ProcessBuilder("rabbitmqctl", "-q", "list_queues", "-p", vhost, "--no-table-headers",
                        "name", "messages").start();
                return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines()
                        .filter(l -> l.startsWith("broadcast_")).allMatch(l -> l.endsWith("\t0"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void appBroadcastIsRefusedOutsideSupportedAppsAndGoesToTheAppExchangeWhenSplit() {
        assertThrows(KDException.class,
                () -> BroadcastService.broadcastMessageWithApp("noapp", CLS, "call", new Object[] {"x"}));
        assertThrows(KDException.class,
                () -> BroadcastService.broadcastMessageContainSelfWithApp("noapp", CLS, "call", new Object[] {"x"}));
        // Not split here: the cluster exchange, so every instance gets it.
        BroadcastService.broadcastMessageWithApp("iscb", CLS, "call", new Object[] {"app1"});
        BroadcastService.boradcastMessageWithApp("iscb", CLS, "call", new Object[] {"app2"});
        BroadcastService.broadcastMessageContainSelfWithApp("iscb", CLS, "call", new Object[] {"app3"});
        awaitPeer("app1", "app2", "app3");
        MQTestSupport.await(() -> CALLS.contains("app3"));

        // Split: the app's exchange, bound only to the peer's app queue; this JVM has none.
        System.setProperty("app.split", "true");
        BroadcastService.broadcastMessageContainSelfWithApp("iscb", CLS, "call", new Object[] {"split"});
        System.clearProperty("app.split");
        BroadcastService.broadcastMessageContainSelf(CLS, "call", new Object[] {"after"});
        awaitPeer("split", "after");
        MQTestSupport.await(() -> CALLS.contains("after"));
        assertFalse(CALLS.contains("split") || CALLS.contains("app1") || CALLS.contains("app2"));
        assertEquals(1, Collections.frequency(PEER, "CALL split"));
    }

    @Test
    void failingMethodIsLoggedOnTheReceiverAndLaterBroadcastsStillRun() {
        BroadcastService.broadcastMessage(CLS, "call", new Object[] {"fail"});
        BroadcastService.broadcastMessage(CLS, "call", new Object[] {"later"});
        awaitPeer("later");
        assertEquals(1, PEER.stream().filter(l -> l.contains("handle broadcast message error")).count());
    }

    @Test
    void monitorBindsTheBroadcastQueueItDeclaresAgain() throws Exception {
        Field field = RabbitBroadcast.class.getDeclaredField("consumerChannel");
        field.setAccessible(true);
        Channel channel = (Channel) field.get(null);
        channel.queueDelete("broadcast_" + Instance.getInstanceId());
        Method reRegist = RabbitBroadcast.class.getDeclaredMethod("reRegist", String.class, Channel.class);
        reRegist.setAccessible(true);
        reRegist.invoke(null, null, channel);
        BroadcastService.broadcastMessageContainSelf(CLS, "call", new Object[] {"redeclared"});
        MQTestSupport.await(() -> CALLS.contains("redeclared"));
    }
}
