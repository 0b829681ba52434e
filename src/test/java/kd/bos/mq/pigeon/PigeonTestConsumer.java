package kd.bos.mq.pigeon;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * Records each delivery as body:resend:traceId and its time, and settles it as the body says:
 * "ack" after a second, "discard", "deny" (acked when sent again), "fail" (always denied).
 */
public class PigeonTestConsumer implements MessageConsumer {

    static final List<String> deliveries = new CopyOnWriteArrayList<>();

    static final Map<String, Long> times = new ConcurrentHashMap<>();

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        String delivery = body + ":" + resend + ":" + RequestContext.get().getTraceId();
        times.put(delivery, System.currentTimeMillis());
        deliveries.add(delivery);
        if ("ack".equals(body)) {
            LockSupport.parkNanos(1_000_000_000L);
            acker.ack(messageId);
        } else if ("discard".equals(body)) {
            acker.discard(messageId);
        } else if ("deny".equals(body) && resend) {
            acker.ack(messageId);
        } else {
            acker.deny(messageId);
        }
    }
}
