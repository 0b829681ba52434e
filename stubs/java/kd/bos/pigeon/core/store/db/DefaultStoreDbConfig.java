// Stand-in default pigeon store configuration (found through ServiceLoader): the general message table.
package kd.bos.pigeon.core.store.db;

public class DefaultStoreDbConfig implements IStoreDbConfig {

    @Override
    public String getQueueMessageTable() {
        return "t_pigeon_queue_message";
    }
}
