/*
 * Turns a consumer's ack, deny or discard of one pigeon-stored message into a row delete or a
 * status update. Only the first of those calls takes effect: visitStatus counts calls, and later
 * ones return at once. ackStatus records the outcome for the is-methods: 1 acked, 2 denied for
 * retry, 3 failed or discarded. Each database write runs in its own new transaction with the
 * request timeout context cleared, then restored. A static count of acks is reported as a gauge.
 */
package kd.bos.mq.pigeon;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestTimeoutContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.metric.Gauger;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.mq.support.AckedCallBack;
import kd.bos.mq.support.MessageCommonAcker;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.MessageTable;

public class PigeonAcker implements MessageCommonAcker {
    private IStoreDbConfig storeDbConfig;
    private String messageTable;
    private long id;
    private String messageId;
    private byte[] msgData;
    /**
     * Number of earlier deliveries. deny increments it before using it to index the delay table.
     */
    private Integer reconsumeTime;
    private AckedCallBack ackedCallback;
    private int visitStatus = 0;
    private int ackStatus = 0;

    /**
     * Acks since the gauge was last read; getAndSet(0) makes each reading a per-interval count.
     */
    private static final AtomicInteger ackMessageSize = new AtomicInteger(0);

    static {
        MetricSystem.gauge("kd.metrics.mq.pigeon.ack.message.size", () -> {
            Gauger<Integer> metricsObj = new Gauger<>();
            metricsObj.setValueSupplier(() -> ackMessageSize.getAndSet(0));
            return metricsObj;
        });
    }

    public PigeonAcker(IStoreDbConfig storeDbConfig, String messageTable, long id, String messageId, int reconsumeTime) {
        this.storeDbConfig = storeDbConfig;
        this.messageTable = messageTable;
        this.id = id;
        this.messageId = messageId;
        this.reconsumeTime = reconsumeTime;
    }

    public int getAckStatus() {
        return ackStatus;
    }

    public void setAckStatus(int ackStatus) {
        this.ackStatus = ackStatus;
    }

    @Override
    public boolean hasDone() {
        return visitStatus > 0;
    }

    @Override
    public synchronized void ack(String messageId) {
        if (visitStatus++ > 0) {
            return;
        }
        setAckStatus(1);
        doDelete();
        if (ackedCallback != null) {
            ackedCallback.call();
        }
        ackMessageSize.incrementAndGet();
    }

    @Override
    public synchronized void deny(String messageId) {
        if (visitStatus++ > 0) {
            return;
        }

        reconsumeTime++;
        if (reconsumeTime > DelayControlManager.supportMetaTime.length) {
            setAckStatus(3);
            update(MessageStatus.FAILED.getDesc());
            return;
        }
        setAckStatus(2);
        update(MessageStatus.RETRY.getDesc(), reconsumeTime);
    }

    @Override
    public synchronized void discard(String messageId) {
        if (visitStatus++ > 0) {
            return;
        }
        setAckStatus(3);
        doDelete();
    }

    private void update(String status) {
        doUpdate(status, -1);
    }

    private void update(String status, Integer reconsumeTime) {
        doUpdate(status, reconsumeTime);
    }

    /**
     * For the general message table, a negative reconsumeTime updates only the status. Any other
     * value also stores the retry count and the next delivery time.
     */
    private void doUpdate(String status, Integer reconsumeTime) {
        final RequestTimeoutContext requestTimeoutContext = RequestTimeoutContext.get();
        // The timeout context is cleared for the duration of the write and restored in finally,
        // even when the write fails.
        RequestTimeoutContext.set(null);
        try (final TXHandle h = TX.requiresNew("PIGEON_CONSUMER_ACK")) {
            if (messageTable.equals(MessageTable.GENERAL.getDesc())) {
                if (reconsumeTime < 0) {
                    QueueMessageEntityHelper.update(storeDbConfig, id, status);
                } else {
                    QueueMessageEntityHelper.update(storeDbConfig, id, status,
                            reconsumeTime,
                            convertDelayDateTime(reconsumeTime));
                }
            } else if (messageTable.equals(MessageTable.BIG.getDesc())) {
            }
        } finally {
            RequestTimeoutContext.set(requestTimeoutContext);
        }
    }

    private void doDelete() {
        final RequestTimeoutContext requestTimeoutContext = RequestTimeoutContext.get();
        RequestTimeoutContext.set(null);
        // requiresNew runs the delete in its own transaction, apart from any transaction the
        // caller has open.
        try (final TXHandle h = TX.requiresNew("PIGEON_CONSUMER_ACK")) {
            QueueMessageEntityHelper.deleteIdList(storeDbConfig, Collections.singletonList(id));
        } finally {
            RequestTimeoutContext.set(requestTimeoutContext);
        }
    }

    /**
     * Next delivery is now plus supportMetaTime[reconsumeTime - 1] seconds. reconsumeTime is
     * 1-based here, so a first retry uses entry 0.
     */
    private Date convertDelayDateTime(int reconsumeTime) {
        int delaySecond = DelayControlManager.supportMetaTime[reconsumeTime - 1];
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, delaySecond);
        return calendar.getTime();
    }

    @Override
    public boolean isDenied() {
        return this.ackStatus == 2;
    }

    @Override
    public void setAckedCallBack(AckedCallBack ackedCallback) {
        this.ackedCallback = ackedCallback;
    }

    @Override
    public boolean isAcked() {
        return this.ackStatus == 1;
    }

    @Override
    public boolean isDiscarded() {
        return this.ackStatus == 3;
    }

    public byte[] getMsgData() {
        return msgData;
    }

    public void setMsgData(byte[] msgData) {
        this.msgData = msgData;
    }
}
