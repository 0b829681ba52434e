package kd.bos.mq.pigeon;

import java.util.Date;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.AbstractConsumer;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.MessageTable;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;

/**
 * Consumes one queue of the pigeon store. A thread polls, every 300 ms and for each account of the
 * environment, the READY and RETRY entries that are due, and hands each to a worker with a
 * PigeonAcker; the entry id is the message id, and a denied entry comes again with resend true.
 */
public class PigeonConsumer extends AbstractConsumer {

    private static final String[] DUE_STATUSES = {MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc()};

    /**
     * Entries handed to a worker. An id leaves only at the start of the next poll after its
     * handling ended, so a poll that read the entry before it was settled can't hand it out again.
     */
    private final Set<Long> handling = ConcurrentHashMap.newKeySet();

    private final Queue<Long> handled = new ConcurrentLinkedQueue<>();

    private final IStoreDbConfig config = PigeonmqFactory.getStoreDbConfig();

    private ScheduledExecutorService poller;

    public PigeonConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef,
            MessageConsumer mc) {
        super(region, queueName, queueDef, consumerDef, mc);
    }

    @Override
    public synchronized void start() {
        if (poller == null) {
            poller = Executors.newSingleThreadScheduledExecutor(this::newThread);
            poller.scheduleWithFixedDelay(this::poll, 0, 300, TimeUnit.MILLISECONDS);
            startAt = new Date();
        }
    }

    /**
     * Stops polling; the entries handed out are still handled.
     */
    @Override
    public synchronized void $$stop() {
        if (poller != null) {
            poller.shutdown();
            poller = null;
        }
    }

    private void poll() {
        for (Long id; (id = handled.poll()) != null;) {
            handling.remove(id);
        }
        try {
            for (Account account : AccountUtils.getAllAccountsOfCurrentEnv()) {
                PigeonRequestContextUtil.createDbRequestContext(account.getTenantId(), account.getAccountId());
                for (QueueMessageEntity entry : QueueMessageEntityHelper.queryListForMsgdata(
                        PigeonmqFactory.getVhost(), config, 100, DUE_STATUSES, queueName, new Date())) {
                    if (handling.add(entry.getId())) {
                        dispatch(null, () -> handle(account, entry));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("poll pigeon queue " + queueName + " error", e);
        } finally {
            RequestContext.set(null);
        }
    }

    /**
     * Under the account's context until the message's own replaces it, so that an entry that
     * can't be decoded is still discarded from its account's table.
     */
    private void handle(Account account, QueueMessageEntity entry) {
        String messageId = String.valueOf(entry.getId());
        PigeonRequestContextUtil.createDbRequestContext(account.getTenantId(), account.getAccountId());
        handle(entry.getMsgData(), messageId, entry.getReconsumeTime() > 0,
                new PigeonAcker(config, MessageTable.GENERAL.getDesc(), entry.getId(), messageId,
                        entry.getReconsumeTime()));
        handled.add(entry.getId());
    }

    @Override
    public synchronized boolean isStarted() {
        return poller != null;
    }
}
