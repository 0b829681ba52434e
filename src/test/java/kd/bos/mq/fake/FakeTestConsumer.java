package kd.bos.mq.fake;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * Records each delivery as body:resend and settles it as the body says: "discard", "deny" (acked
 * when sent again), else ack.
 */
public class FakeTestConsumer implements MessageConsumer {

    static final List<String> deliveries = new CopyOnWriteArrayList<>();

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        deliveries.add(body + ":" + resend);
        if ("discard".equals(body)) {
            acker.discard(messageId);
        } else if ("deny".equals(body) && !resend) {
            acker.deny(messageId);
        } else {
            acker.ack(messageId);
        }
    }
}
