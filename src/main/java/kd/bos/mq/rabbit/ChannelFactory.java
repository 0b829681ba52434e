/*
 * Hands out RabbitMQ channels for a region, retrying with a fresh connection when channel creation
 * fails, and tracks open channels to spot leaks. getChannel records each new channel in a shared
 * concurrent map, keyed by channel, with the stack trace of its creation; this is skipped when
 * monitoring is off or the map already holds 3000 entries. A daemon timer prunes closed channels
 * from that map. When more than recordSize remain open, it logs them grouped by creation stack and
 * starts over with a lower threshold. Helper methods decide whether a channel must be rebuilt and
 * which system property key names a region's server.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.rabbitmq.RabbitmqFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ExceptionUtils;

import org.apache.log4j.Logger;

/**
 * 该类可能被多个线程同时施行
 */
public class ChannelFactory {
    private static Logger logger = Logger.getLogger(ChannelFactory.class);

    private final static String CHANNEL_TRACE_NAME = "ChannelFactory";

    /**
     * Counts getChannel calls that ended with a null channel; read through getChannnelNullCount.
     */
    private static AtomicInteger channelNullCount = new AtomicInteger(0);

    private static Map<Channel, String> channelStack = new ConcurrentHashMap<>(2);
    
    /**
     * Leak-report threshold, 1500 unless the property is set; after the first report the timer
     * lowers it to 200.
     */
    private static int recordSize = Integer.getInteger("mq.livingchannel.recoresize", 1500);

    static {
        // Daemon thread, so it does not keep the JVM alive; first run after 5 minutes, then every
        // 20 seconds.
        Timer timer = new Timer("mqchannelmonitor-clean", true);
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                try {
                	if (!isChannelLivingMonitor()) {
						return;
					}
                    // Pruning first means only still-open channels count toward the threshold.
                    removeClosedChannel();
                    if (channelStack.size() > recordSize) {
                        Map<String, AtomicInteger> stacksMap = getStackMaps();
                        channelStack.clear();
                        recordSize = 200;
                        int count = 0;
                        StringBuilder sb = new StringBuilder();
                        for (Map.Entry<String, AtomicInteger> entry : stacksMap.entrySet()) {
                            sb.append("[count]").append(entry.getValue().get());
                            sb.append("[stack]").append(entry.getKey());
                            // Post-increment check: a line is logged after every 21 distinct
                            // stacks (count goes 0..20), and any remainder is logged below.
                            if (count++ >= 20) {
                                logger.error("mqchannels maybe leaked, detail: " + sb);
                                sb.setLength(0);
                                count = 0;
                            }
                        }
                        if (count > 0) {
                            logger.error("mqchannels maybe leaked, detail: " + sb);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }, 1000 * 60 * 5, 1000 * 20);
    }

    private static void removeClosedChannel() {
        Set<Channel> remove = new HashSet<>(1);
        channelStack.forEach((k, v) -> {
            if (!k.isOpen()) {
                remove.add(k);
            }
        });

        remove.forEach((k) -> {
            channelStack.remove(k);
        });
    }

    /**
     * Groups channels by creation stack text, giving how many open channels came from each call
     * site.
     */
    private static Map<String, AtomicInteger> getStackMaps() {
        Map<String, AtomicInteger> stacksMap = new HashMap<>(16);
        channelStack.forEach((k, v) -> {
            AtomicInteger count = stacksMap.computeIfAbsent(v, s -> new AtomicInteger(0));
            count.incrementAndGet();
        });
        return stacksMap;
    }

    /**
     * Shared by all threads and regions: a connection is closed for recreation at most once per 60
     * seconds.
     */
    private static AtomicLong lastCreateTime = new AtomicLong(0L);
    public static Channel getChannel(String region) {
        Connection con = null;
        Channel ch = null;
        int count = Integer.getInteger("mq.channel.recreate.count", 3);
        try (TraceSpan span = Tracer.create(CHANNEL_TRACE_NAME, "getChannel", true)) {
            span.addTag("region", region);
            con = RabbitmqFactory.getConnectionByRegion(region);
            try{
                ch = con.createChannel();
            } catch (IOException e){
//                重新获取链接
                for (int i = 0; i < count; i++) {
                    try{
                        // Closes the current connection only if it is open and no close happened
                        // in the last minute, then fetches the region's connection again.
                        if (con != null && con.isOpen() && (System.currentTimeMillis() - lastCreateTime.get() > 60000L)) {
                            try {
                                con.close();
                            } catch (IOException ex) {
//                        ignore
                            }
                            lastCreateTime.set(System.currentTimeMillis());
                        }
                        con = RabbitmqFactory.getConnectionByRegion(region);
                        ch = con.createChannel();
                        break;
                    } catch (IOException ex) {
                        // Back-off grows with the attempt: i=0 waits 0 s, i=1 waits 2 s, i=2 waits
                        // 4 s, also before the final failure.
                        LockSupport.parkNanos(1000L * 1000L * 1000L * 2 * i);
                        logger.warn("Connection close and createChannel retry count :" +i, ex);
                        if (i == count - 1) {
                            logger.error("Connection close and createChannel retry count: " + count + " failed",ex);
                            // This KDException is caught by the outer catch and rethrown as "can't
                            // create channel".
                            throw new KDException(BosErrorCode.rabbitmqException,"Connection close and createChannel retry count: " + count + " failed",ex);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("can't create mqChannel",e);
            throw new KDException(BosErrorCode.rabbitmqException, "can't create channel",e);
        }

        // The RabbitMQ client returns null when no channel number is free; null is also returned
        // if the retry count property is 0 or negative, because the loop then never runs.
        if (ch == null) {
            channelNullCount.incrementAndGet();
        } else {
            if (isChannelLivingMonitor() && channelStack.size() < 3000) {
				channelStack.computeIfAbsent(ch, (k) -> {
				    // A fresh Exception captures the current stack, so the text names the code
				    // that asked for this channel.
				    return ExceptionUtils.getExceptionStackTraceMessage(new Exception());
				});
			}
        }
        return ch;
    }


    /**
     * Returns a property key, not a server: "mq.server.<region>" if that property is set,
     * otherwise "mq.server".
     */
    public static String getRegionServerKey(String region) {
        String serverKey = "mq.server."+region;
        String server = System.getProperty(serverKey);
        if (server != null) {
            return serverKey;
        }
        return "mq.server";
    }

    public static boolean isChannelNeedReBuild(Channel channel) {
        // A null channel, a closed channel or a channel on a closed connection needs rebuilding; a
        // non-null one is closed first, ignoring errors.
        boolean needRebuild = channel == null || !channel.isOpen()|| !channel.getConnection().isOpen();
        if (needRebuild && channel != null) {
            try {
                channel.close();
            } catch (Exception e) {
                //ignore
            }
        }
        return needRebuild;
    }
    
    public static int getChannnelNullCount() {
        return channelNullCount.get();
    }
	
	public static boolean isChannelLivingMonitor() {
		return "true".equals(System.getProperty("mq.channe.live.monitor", "true"));
	}

}
