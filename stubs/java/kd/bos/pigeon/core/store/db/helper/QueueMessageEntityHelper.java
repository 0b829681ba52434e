// Stand-in for the platform's pigeon message table access: an in-memory table per account and
// table name, used by the pigeon MQ type to store, read, update and delete queue messages.
package kd.bos.pigeon.core.store.db.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.support.MessageStatus;

public final class QueueMessageEntityHelper {

    /** Key: account id + '\n' + table name. Each table maps id to row, oldest id first. */
    private static final Map<String, TreeMap<Long, QueueMessageEntity>> TABLES = new ConcurrentHashMap<>();

    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    private QueueMessageEntityHelper() {
    }

    /** Stores a new READY message in the current account's table and returns its id. */
    public static long insert(String vhost, IStoreDbConfig config, String queueName, byte[] msgData, Date nextTime) {
        QueueMessageEntity row = new QueueMessageEntity();
        row.setId(NEXT_ID.incrementAndGet());
        row.setVhost(vhost);
        row.setQueueName(queueName);
        row.setAccountId(currentAccountId());
        row.setStatus(MessageStatus.READY.getDesc());
        row.setReconsumeTime(0);
        row.setNextTime(nextTime == null ? null : new Date(nextTime.getTime()));
        row.setMsgData(msgData == null ? null : msgData.clone());
        TreeMap<Long, QueueMessageEntity> table = table(config);
        synchronized (table) {
            table.put(row.getId(), row);
        }
        return row.getId();
    }

    /**
     * Rows of the vhost and queue in one of the statuses and, when dueBefore is given, with no
     * next time or one not after it; oldest first, at most limit rows (copies).
     */
    public static List<QueueMessageEntity> queryListForMsgdata(String vhost, IStoreDbConfig config, int limit,
            String[] statuses, String queueName, Date dueBefore) {
        List<QueueMessageEntity> result = new ArrayList<>();
        TreeMap<Long, QueueMessageEntity> table = table(config);
        synchronized (table) {
            for (QueueMessageEntity row : table.values()) {
                if (result.size() >= limit) {
                    break;
                }
                if (matches(row, vhost, queueName, statuses, dueBefore)) {
                    result.add(new QueueMessageEntity(row));
                }
            }
        }
        return result;
    }

    /** Deletes the rows queryListForMsgdata would select (without a limit); returns how many. */
    public static int deleteList(String vhost, IStoreDbConfig config, String queueName, Date dueBefore,
            String[] statuses) {
        int deleted = 0;
        TreeMap<Long, QueueMessageEntity> table = table(config);
        synchronized (table) {
            Iterator<QueueMessageEntity> it = table.values().iterator();
            while (it.hasNext()) {
                if (matches(it.next(), vhost, queueName, statuses, dueBefore)) {
                    it.remove();
                    deleted++;
                }
            }
        }
        return deleted;
    }

    public static void deleteIdList(IStoreDbConfig config, List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        TreeMap<Long, QueueMessageEntity> table = table(config);
        synchronized (table) {
            for (Long id : ids) {
                table.remove(id);
            }
        }
    }

    public static void update(IStoreDbConfig config, long id, String status) {
        TreeMap<Long, QueueMessageEntity> table = table(config);
        synchronized (table) {
            QueueMessageEntity row = table.get(id);
            if (row != null) {
                row.setStatus(status);
            }
        }
    }

    public static void update(IStoreDbConfig config, long id, String status, int reconsumeTime, Date nextTime) {
        TreeMap<Long, QueueMessageEntity> table = table(config);
        synchronized (table) {
            QueueMessageEntity row = table.get(id);
            if (row != null) {
                row.setStatus(status);
                row.setReconsumeTime(reconsumeTime);
                row.setNextTime(nextTime == null ? null : new Date(nextTime.getTime()));
            }
        }
    }

    private static boolean matches(QueueMessageEntity row, String vhost, String queueName, String[] statuses,
            Date dueBefore) {
        if (!Objects.equals(row.getVhost(), vhost) || !Objects.equals(row.getQueueName(), queueName)) {
            return false;
        }
        Collection<String> wanted = statuses == null ? List.of() : Arrays.asList(statuses);
        if (!wanted.contains(row.getStatus())) {
            return false;
        }
        return dueBefore == null || row.getNextTime() == null || !row.getNextTime().after(dueBefore);
    }

    private static TreeMap<Long, QueueMessageEntity> table(IStoreDbConfig config) {
        String key = currentAccountId() + '\n' + config.getQueueMessageTable();
        return TABLES.computeIfAbsent(key, k -> new TreeMap<>());
    }

    private static String currentAccountId() {
        RequestContext rc = RequestContext.get();
        String accountId = rc == null ? null : rc.getAccountId();
        return accountId == null ? "" : accountId;
    }
}
