package kd.bos.mq;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.LockSupport;

/**
 * Records each body it gets, a byte array as its UTF-8 text ("#resend" appended when redelivered),
 * and settles it by its prefix: deny (first delivery), discard, fail (throws), noack, else ack; a
 * "slow" one first takes up to 20 ms.
 */
public class RecordingConsumer implements MessageConsumer {

    public static final List<String> received = new CopyOnWriteArrayList<>();

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        String text = body instanceof byte[] ? new String((byte[]) body, StandardCharsets.UTF_8)
                : String.valueOf(body);
        if (text.startsWith("slow")) {
            LockSupport.parkNanos(ThreadLocalRandom.current().nextInt(20) * 1_000_000L);
        }
        received.add(resend ? text + "#resend" : text);
        if (text.startsWith("deny") && !resend) {
            acker.deny(messageId);
        } else if (text.startsWith("discard")) {
            acker.discard(messageId);
        } else if (text.startsWith("fail")) {
            throw new IllegalStateException(text);
        } else if (!text.startsWith("noack")) {
            acker.ack(messageId);
        }
    }

    public static void publish(String region, String queue, String... bodies) {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(region, queue);
        try {
            for (String body : bodies) {
                publisher.publish(body);
            }
        } finally {
            publisher.close();
        }
    }
}
