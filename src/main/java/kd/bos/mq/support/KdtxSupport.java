package kd.bos.mq.support;

import java.util.List;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * Joins a message to the current database transaction: it is sent to its queue when the
 * transaction commits and dropped when it rolls back.
 */
public class KdtxSupport {

    private KdtxSupport() {
    }

    /**
     * The execution context of one transactional publish; here its route key.
     */
    public static Object createSimpleEc(String routeKey) {
        return routeKey;
    }

    /**
     * biz holds the real queue names the message goes to on commit.
     */
    public static void register(Object ec, Message message, List<String> biz) {
        byte[] bytes = MessageSerde.get().encode(message);
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                for (String realQueueName : biz) {
                    MessagePublisher publisher = MQFactory.get()
                            .$createPublisherWithRealQueueName(message.getRegion(), realQueueName);
                    try {
                        publisher.$$publishConfirm(bytes);
                    } finally {
                        publisher.close();
                    }
                }
            }

            @Override
            public void onRollbacked() {
            }
        });
    }
}
