/*
 * Moves pending messages for one queue out of the Pigeon database store and republishes them
 * through the queue's original publisher. init fixes the queue and its publisher;
 * getBatchMessageList first clears FAILED rows once per instance, then reads READY or RETRY rows
 * per account and store config, decoding them and recording which row ids decoded. move publishes
 * those messages with confirmation, and afterMove deletes every row recorded since the previous
 * afterMove and clears the record, so the calls are meant to run in that order for each batch.
 * Each of these steps switches the request context per account or message and, on normal
 * completion, restores the caller's context.
 */
package kd.bos.mq.failover.pigeon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.failover.FailoverMoveTask;
import kd.bos.mq.failover.FailoverPublisherWrapper;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.util.CollectionUtils;

/**
 * PigeonMQ容灾搬移任务
 */
public class PigeonFailoverMoveTask implements FailoverMoveTask {

    private static final Log LOGGER = LogFactory.getLog(PigeonFailoverMoveTask.class);

    private String region;
    private String queueRealName;
    private MessagePublisher originPublisher;
    /**
     * Guards deleteFinishedMessage so FAILED rows are purged only on the first batch fetched by
     * this instance.
     */
    private final AtomicBoolean isDeleteSuccessMessage = new AtomicBoolean(false);
    /**
     * Rows read per account, each entry pairing a store config with the ids of rows that decoded;
     * null until the first non-empty query and reset to null by afterMove.
     */
    private Map<String, List<EntityWrapper>> accountId2entityWrapperListMap;

    @Override
    public void init(String region, String queueRealName) {
        this.region = region;
        this.queueRealName = queueRealName;

        // The publisher created for the real queue name must be a FailoverPublisherWrapper or the
        // cast throws; move then publishes through the wrapped original publisher rather than the
        // wrapper.
        FailoverPublisherWrapper failoverPublisherWrapper = (FailoverPublisherWrapper) MQFactory.get().$createPublisherWithRealQueueName(region, queueRealName);
        this.originPublisher = failoverPublisherWrapper.getOriginPublisher();
    }

    @Override
    public List<Message> getBatchMessageList() {
        RequestContext oldCtx = RequestContext.get();
        deleteFinishedMessage();
        List<Message> allMessageList = new ArrayList<>(1000);

        List<Account> allAccountList = AccountUtils.getAllAccountsOfCurrentEnv();
        for (Account tempAccount : allAccountList) {
            // Each account gets its own database request context, so the store queries below run
            // under that account.
            PigeonRequestContextUtil.createDbRequestContext(tempAccount.getTenantId(), tempAccount.getAccountId());
            // A new ServiceLoader per account enumerates every IStoreDbConfig implementation, and
            // each store config is queried separately.
            ServiceLoader<IStoreDbConfig> loader = ServiceLoader.load(IStoreDbConfig.class);

            for (IStoreDbConfig tempStoreDbConfig : loader) {
                // Reads at most 100 READY or RETRY rows for this queue from one store, so with 2
                // accounts and 3 store configs a single call returns at most 600 messages.
                List<QueueMessageEntity> queueMessageEntityList = QueueMessageEntityHelper.queryListForMsgdata(PigeonmqFactory.getVhost(),
                        tempStoreDbConfig,
                        100,
                        new String[]{MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc()},
                        queueRealName,
                        null);

                if (CollectionUtils.isNotEmpty(queueMessageEntityList)) {

                    if (accountId2entityWrapperListMap == null) {
                        accountId2entityWrapperListMap = new HashMap<>(queueMessageEntityList.size());
                    }

                    List<Long> idList = new ArrayList<>(queueMessageEntityList.size());
                    for (QueueMessageEntity tempMessageEntity : queueMessageEntityList) {
                        try {
                            Message message = toMessage(tempMessageEntity.getMsgData());
                            allMessageList.add(message);
                            // The id is recorded only after decoding succeeds, so a row that fails
                            // to decode is logged, stays in the store and is not deleted by
                            // afterMove.
                            idList.add(tempMessageEntity.getId());
                        } catch (Exception e) {
                            LOGGER.error("QueueMessageEntity toMessage error," +
                                            "accountId:{},tableName:{},id:{},queueRealName:{}",
                                    tempAccount.getAccountId(),
                                    tempStoreDbConfig.getQueueMessageTable(),
                                    tempMessageEntity.getId(),
                                    queueRealName,
                                    e);
                        }
                    }

                    List<EntityWrapper> wrapperList = accountId2entityWrapperListMap.computeIfAbsent(tempAccount.getAccountId(), key -> new ArrayList<>());
                    // A wrapper is added even when no row decoded, in which case its id list is
                    // empty.
                    wrapperList.add(new EntityWrapper(tempStoreDbConfig, idList));

                }
            }

            LOGGER.info("getBatchMessageList success,tenantId:{},accountId:{}", tempAccount.getTenantId(), tempAccount.getAccountId());
        }

        // An absent caller context is restored with RequestContext.set(null); otherwise the saved
        // one is put back through PigeonRequestContextUtil.
        if (oldCtx == null) {
            RequestContext.set(null);
        } else {
            PigeonRequestContextUtil.set(oldCtx);
        }
        return allMessageList;
    }

    /**
     * 每个容灾任务只需要执行一次
     */
    private void deleteFinishedMessage() {
        if (this.isDeleteSuccessMessage.compareAndSet(false, true)) {

            RequestContext oldCtx = RequestContext.get();
            List<Account> allAccountList = AccountUtils.getAllAccountsOfCurrentEnv();
            for (Account tempAccount : allAccountList) {
                PigeonRequestContextUtil.createDbRequestContext(tempAccount.getTenantId(), tempAccount.getAccountId());
                ServiceLoader<IStoreDbConfig> loader = ServiceLoader.load(IStoreDbConfig.class);

                for (IStoreDbConfig tempStoreDbConfig : loader) {

                    // Removes rows in FAILED status for this queue from each store of each
                    // account.
                    int deleteSize = QueueMessageEntityHelper.deleteList(PigeonmqFactory.getVhost(),
                            tempStoreDbConfig,
                            queueRealName
                            , null
                            , new String[]{MessageStatus.FAILED.getDesc()});

                    if (deleteSize > 0) {
                        LOGGER.info("deleteFinishedMessageSuccess,queueRealName:{},deleteSize:{}", queueRealName, deleteSize);
                    }
                }
            }

            if (oldCtx == null) {
                RequestContext.set(null);
            } else {
                PigeonRequestContextUtil.set(oldCtx);
            }
        }

    }

    @Override
    public void move(List<Message> messageList) {
        RequestContext oldCtx = RequestContext.get();

        for (Message tempMessage : messageList) {
            // Each message is encoded and published under the request context it was stored with.
            PigeonRequestContextUtil.set(tempMessage.getRequestContext());
            byte[] bytes = MessageSerde.get().encode(tempMessage);
            originPublisher.$$publishConfirm(bytes);
        }

        if (oldCtx == null) {
            RequestContext.set(null);
        } else {
            PigeonRequestContextUtil.set(oldCtx);
        }
    }

    @Override
    public void afterMove() {
        if (accountId2entityWrapperListMap != null) {
            RequestContext oldCtx = RequestContext.get();

            for (Map.Entry<String, List<EntityWrapper>> entry : accountId2entityWrapperListMap.entrySet()) {
                String accountId = entry.getKey();
                // Accounts are looked up again by id to rebuild each account's database context
                // before its rows are deleted.
                Account tempAccount = AccountUtils.getAccountById(accountId);
                PigeonRequestContextUtil.createDbRequestContext(tempAccount.getTenantId(), tempAccount.getAccountId());

                List<EntityWrapper> entityWrapperList = entry.getValue();
                for (EntityWrapper tempWrapper : entityWrapperList) {
                    // Deletes only the ids that were decoded and handed out for moving, from the
                    // store each was read from.
                    QueueMessageEntityHelper.deleteIdList(tempWrapper.storeDbConfig, tempWrapper.idList);
                }
            }

            if (oldCtx == null) {
                RequestContext.set(null);
            } else {
                PigeonRequestContextUtil.set(oldCtx);
            }

        }
        // Cleared even when nothing was recorded, so the next batch starts with a fresh record.
        accountId2entityWrapperListMap = null;
    }

    @Override
    public void recycleResource() {

    }

    private static Message toMessage(byte[] body) {
        return MessageSerde.get().decode(body);
    }

    /**
     * Pairs one store config with the ids of the rows read from it, so afterMove deletes each id
     * from the store it came from.
     */
    private static class EntityWrapper {
        private final IStoreDbConfig storeDbConfig;
        private final List<Long> idList;

        public EntityWrapper(IStoreDbConfig storeDbConfig, List<Long> idList) {
            this.storeDbConfig = storeDbConfig;
            this.idList = idList;
        }
    }

}
