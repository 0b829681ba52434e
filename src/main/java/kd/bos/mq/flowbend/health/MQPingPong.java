/*
 * Watches the primary and standby message queues with round-trip pings and shifts gateway traffic
 * between them. A scheduled task on the master flow bender first judges health from the counters
 * gathered so far, then counts and publishes a new ping to each side. sendPongMessage answers a
 * ping by invoking the pinging host, where onPongMessage records the round trip. All steps share
 * one PingPongStatus kept as an attribute of the flow bender. A health check either moves the
 * whole rate to the healthy side, restores it after recovery, or nudges it by comparing the two
 * sides' average round trips.
 */
package kd.bos.mq.flowbend.health;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.flowbend.bender.FlowBender;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.demo.BosMessage;
import kd.bos.mq.demo.BosMessageType;
import kd.bos.mq.flowbend.MQFlowBendManager;
import kd.bos.mq.flowbend.PublisherCreator;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.NetAddressUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQPingPong {
    /**
     * Key under which the shared PingPongStatus is stored on the flow bender.
     */
    private static final String ATTR_PING_PONG_STATUS = "pingPongStatus";

    /**
     * Queue that pings are published to, on both the primary and the standby MQ type.
     */
    public final static String PING_QUEUE = "demo_queue";

    private MQPingPong() {
    }

    private static final Logger logger = LoggerFactory.getLogger(MQPingPong.class);

    /**
     * Schedules the check-then-ping cycle: the first run comes 30 seconds after scheduling, then
     * each run starts 3 seconds after the previous one ends.
     */
    public static void startPingTask(FlowBender flowBender) {
        // ping task only execute on master FlowBender node
        flowBender.scheduleWithFixedDelay((bender, isMaster)->{
            if (!isMaster)
                return;
            doPingTask(bender);
        }, 30L, 3L, TimeUnit.SECONDS);
    }

    /**
     * Checking before pinging means this tick judges counters from pings sent at least one full
     * delay earlier, which gives their pongs time to arrive.
     */
    private static void doPingTask(FlowBender flowBender) {
        // check mq health with the collected ping pong data
        checkMQHealthStatus(flowBender);

        // send ping message across mq bus, and mq consumer should call pong receiver after receive ping
        sendPingMessage(flowBender);
    }

    /**
     * check health status, reset gateway rate if needed
     */
    static void checkMQHealthStatus(FlowBender flowBender) {
        PingPongStatus pingPongStatus = getOrInitPingPongStatus(flowBender);
        // Any name in the event lock set pauses every rate decision, but pings are still sent on
        // this tick.
        if (pingPongStatus.hasEventLock()) {
            if (logger.isDebugEnabled()) {
                logger.debug("PingPongStatus has been lock by other event handler");
            }
            return;
        }
        boolean isPrimaryHealth = pingPongStatus.healthy(true);
        boolean isStandbyHealth = pingPongStatus.healthy(false);
        boolean updated;
        if (isPrimaryHealth && isStandbyHealth) {
            updated = doResetRateWhenBothHealthy(flowBender, pingPongStatus);
        }
        else {
            // cut down if someone is unhealthy
            updated = doCutDownWhenSomeoneUnHealthy(flowBender, pingPongStatus);
        }

        // Both health snapshots are refreshed only when the gateway rate actually changed, so a
        // failed reset keeps the old snapshot and the same action is tried again on the next tick.
        if (updated) {
            pingPongStatus.updateLastHealthStatus(true);
            pingPongStatus.updateLastHealthStatus(false);
        }
    }

    /**
     * send ping message to all mq delivery
     */
    static void sendPingMessage(FlowBender flowBender) {
        // Paired with end in finally, so the thread lifecycle is closed even if no account exists
        // or context setup throws.
        ThreadLifeCycleManager.start();
        try {
            Account account = peekAccount();
            // Sets a request context for the chosen tenant and account before any message is
            // published.
            PigeonRequestContextUtil.createRpcRequestContext(account.getTenantId(),
                    account.getAccountId());
            PigeonRequestContextUtil.set(RequestContext.get());

            // count the ping, missing pongs mark the side unhealthy
            getOrInitPingPongStatus(flowBender).ping(true);
            getOrInitPingPongStatus(flowBender).ping(false);

            // send ping message
            sendMessageIgnoreException(MQFlowBendManager.primaryMQType(), newPingMessage(true));
            // Each send swallows its own failure, so the standby still gets its ping when the
            // primary publish fails. A failed publish still shows up as a missing pong, because
            // the counter was already raised.
            sendMessageIgnoreException(MQFlowBendManager.standbyMQType(), newPingMessage(false));
        } finally {
            ThreadLifeCycleManager.end();
        }
    }

    /**
     * randomly peek an account in current env
     */
    private static Account peekAccount() {
        List<Account> allAccounts = AccountUtils.getAllAccountsOfCurrentEnv();
        // With no accounts the exception leaves before any ping is counted, so the miss counters
        // do not grow on that tick.
        if (allAccounts.isEmpty())
            throw new KDException(BosErrorCode.mqException, "Please config at least one account!");

        // randomly get a account to send MQ request
        return allAccounts.get(ThreadLocalRandom.current().nextInt(allAccounts.size()));
    }

    /**
     * if someone is unhealthy, cut down to avoid all traffic sending to unhealthy side
     */
    private static boolean doCutDownWhenSomeoneUnHealthy(FlowBender flowBender, PingPongStatus pingPongStatus) {
        // Returns true only when exactly one side is unhealthy, its cooldown has passed and the
        // gateway accepted the new rate; when both sides are unhealthy the rate is never changed.
        boolean isPrimaryHealth = pingPongStatus.healthy(true);
        boolean isStandbyHealth = pingPongStatus.healthy(false);
        // turn down send traffic to unhealthy delivery
        if (!isPrimaryHealth && !isStandbyHealth) {
            // With both sides down there is no healthy side to shift to, so it only warns and
            // restarts both cooldowns, at most once per action period.
            if (canActionNow(pingPongStatus, true) || canActionNow(pingPongStatus, false)) {
                String message = String.format("MQ ping: both %s and %s are unhealthy", MQFlowBendManager.primaryMQType(), MQFlowBendManager.standbyMQType());
                logger.warn(message);
                pingPongStatus.updateUnhealthyCheckTime(true);
                pingPongStatus.updateUnhealthyCheckTime(false);
                pingPongStatus.updateLastHealthStatus(true);
                pingPongStatus.updateLastHealthStatus(false);
            }
            return false;
        }
        boolean updated = false;
        if (!isPrimaryHealth) {
            if (!canActionNow(pingPongStatus, true))
                return false;

            String message = String.format("MQ ping: %s is unhealthy", MQFlowBendManager.primaryMQType());
            logger.warn(message);
            // The rate is the primary's share of traffic, so 0 sends everything to the standby.
            updated = flowBender.resetGateWayRate(0, message);
            pingPongStatus.updateUnhealthyCheckTime(true);

            // Only this side's snapshot is set here; the caller refreshes both when the reset
            // succeeded.
            pingPongStatus.updateLastHealthStatus(true);
        }
        else {
            if (!canActionNow(pingPongStatus, false))
                return false;

            String message = String.format("MQ ping: %s is unhealthy", MQFlowBendManager.standbyMQType());
            logger.warn(message);

            // 100 keeps all traffic on the primary while the standby is unhealthy.
            updated = flowBender.resetGateWayRate(100, message);
            pingPongStatus.updateUnhealthyCheckTime(false);
            pingPongStatus.updateLastHealthStatus(false);
        }
        return updated;
    }

    /**
     * limit frequency of reset actions
     */
    private static boolean canActionNow(PingPongStatus pingPongStatus, boolean isPrimary) {
        // Example with a 60000 ms period: last action at 10000 and now 50000 gives 40000, which is
        // too soon; at 70000 it passes. The initial time of 0 lets the first unhealthy check act
        // at once.
        return System.currentTimeMillis() - pingPongStatus.getUnhealthyCheckTime(isPrimary) >= MQFlowBendManager.getUnHealthActionPeriodInMillis();
    }

    /**
     * reset traffic rate when both primary and standby are healthy
     */
    private static boolean doResetRateWhenBothHealthy(FlowBender flowBender, PingPongStatus pingPongStatus) {
        boolean updated = false;
        // A primary recorded as unhealthy in the last snapshot is restored first; until that reset
        // succeeds the snapshot stays false and this branch repeats.
        if (!pingPongStatus.getLastHealthStatus(true)) {
            // primary reset from unhealthy to healthy, set rate to 50% for dual mode, or 100% for single mode
            int rate = MQFlowBendManager.isDualMode() ? 50: 100;
            return flowBender.resetGateWayRate(rate, String.format("MQ ping: %s is back to health", MQFlowBendManager.primaryMQType()));
        }

        // if already reset to single mode, do not auto scale when both primary and standby is healthy
        if (!MQFlowBendManager.isDualMode()) {
            if (logger.isDebugEnabled())
                logger.debug("MQ ping: dual mode disabled, do not auto scale");
            return false;
        }

        // if disabled auto scale, just stop here
        if (MQFlowBendManager.disableAutoScaleRate()) {
            if (logger.isDebugEnabled())
                logger.debug("MQ ping: auto scale rate is disabled");
            return false;
        }

        // once enough samples are collected, change rate by the avg ms distance
        if (pingPongStatus.avgMsSampleCount(true) >= MQFlowBendManager.getScaleMinAvgSampleCountOfHealthChecker()) {
            // Only the primary's sample count is checked, and a standby with no samples averages
            // 0. Example: primary 80 ms, standby 50 ms and a minimum distance of 20 give 30, so
            // the primary share drops by one step; a distance of 10 leaves the rate unchanged.
            long distance = pingPongStatus.avgMs(true) - pingPongStatus.avgMs(false);
            if (distance >= MQFlowBendManager.getMinScaleAvgDistanceOfHealthChecker()) {
                // cut down primary rate
                String message = String.format("MQ ping: %s is slower than %s", MQFlowBendManager.primaryMQType(), MQFlowBendManager.standbyMQType());
                updated = flowBender.resetGateWayRate(flowBender.getGateWay().currentRate() - MQFlowBendManager.getScaleRateStepOfHealthChecker(), message);
            }
            else if (distance <= -MQFlowBendManager.getMinScaleAvgDistanceOfHealthChecker()) {
                // increase primary rate
                String message = String.format("MQ ping: %s is faster than %s", MQFlowBendManager.primaryMQType(), MQFlowBendManager.standbyMQType());
                updated = flowBender.resetGateWayRate(flowBender.getGateWay().currentRate() + MQFlowBendManager.getScaleRateStepOfHealthChecker(), message);
            }
            // Both averages restart after each evaluation, whether or not the rate changed, so the
            // next decision uses a fresh window of samples.
            pingPongStatus.resetAvg(true);
            pingPongStatus.resetAvg(false);
        }
        return updated;
    }

    private static void sendMessageIgnoreException(String mqType, String message)  {
        try {
            // A publisher is created for each message and closed in finally, even if publish
            // throws.
            MessagePublisher publisher = PublisherCreator.createOriginalSimplePublisher(mqType, MQFlowBendManager.DEFAULT_REGION, PING_QUEUE);
            try {
                publisher.publish(message);
            } finally {
                publisher.close();
            }
        }
        catch (Exception ex) {
            // Logged and swallowed, so one queue's failure cannot stop the other side's ping or
            // end the scheduled task.
            logger.warn("sendMessage error, mq type: " + mqType, ex);
        }
    }

    private static String newPingMessage(boolean isPrimary) {
        // The ping carries the local address and the send time. The pong echoes both back, which
        // is how the reply finds this host and how the round trip is measured.
        PingMessage pingMessage = new PingMessage(NetAddressUtils.getLocalIpAddress(), System.currentTimeMillis(), isPrimary);
        return new BosMessage(BosMessageType.FLOWBEND_PING, pingMessage.toString()).getFullMessage();
    }

    private static PongMessage newPongMessage(PingMessage pingMessage) {
        // Source fields copy the ping; receiver fields are this host and the current time.
        return new PongMessage(pingMessage.getHost(), pingMessage.getTimestamp(), NetAddressUtils.getLocalIpAddress(), System.currentTimeMillis(), pingMessage.isPrimary());
    }

    public static void sendPongMessage(PingMessage pingMessage) {
        PongMessage pongMessage = newPongMessage(pingMessage);
        // Invokes PongMessageReceiver.onPongMessage by name on the host that sent the ping.
        EndPointInvokeServiceHelper.invoke(pongMessage.getSrcHost(), PongMessageReceiver.class.getName(), "onPongMessage", pongMessage);
    }

    public static PingPongStatus getOrInitPingPongStatus(FlowBender flowBender) {
        // Ping, pong and check steps all reach the status through this attribute key; a candidate
        // status with the configured fail threshold is built on each call.
        return (PingPongStatus)flowBender.setAttributeIfAbsent(ATTR_PING_PONG_STATUS,
                new PingPongStatus(MQFlowBendManager.getPingMaxFailedTimesOfHealthChecker()));
    }

    public static void onPongMessage(FlowBender flowBender, PongMessage pongMessage) {
        // The sample is receive time minus send time: a ping stamped 1000 and answered at 1040
        // adds 40 ms and clears that side's missing count.
        getOrInitPingPongStatus(flowBender).pong(pongMessage.isPrimary(), pongMessage.getRecTimeStamp() - pongMessage.getSrcTimeStamp());
    }
}
