// Stand-in for the platform's pigeon store configuration: names the table that holds queue messages.
package kd.bos.pigeon.core.store.db;

public interface IStoreDbConfig {

    String getQueueMessageTable();
}
