// Stand-in for the platform's pigeon message row: one stored queue message.
package kd.bos.pigeon.core.store.db.entity;

import java.util.Date;

public class QueueMessageEntity {
    private long id;
    private String vhost;
    private String queueName;
    private String accountId;
    private String status;
    private int reconsumeTime;
    private Date nextTime;
    private byte[] msgData;

    public QueueMessageEntity() {
    }

    /** Copy constructor, so callers never share a row with the store. */
    public QueueMessageEntity(QueueMessageEntity other) {
        this.id = other.id;
        this.vhost = other.vhost;
        this.queueName = other.queueName;
        this.accountId = other.accountId;
        this.status = other.status;
        this.reconsumeTime = other.reconsumeTime;
        this.nextTime = other.nextTime == null ? null : new Date(other.nextTime.getTime());
        this.msgData = other.msgData == null ? null : other.msgData.clone();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getVhost() {
        return vhost;
    }

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getReconsumeTime() {
        return reconsumeTime;
    }

    public void setReconsumeTime(int reconsumeTime) {
        this.reconsumeTime = reconsumeTime;
    }

    public Date getNextTime() {
        return nextTime;
    }

    public void setNextTime(Date nextTime) {
        this.nextTime = nextTime;
    }

    public byte[] getMsgData() {
        return msgData;
    }

    public void setMsgData(byte[] msgData) {
        this.msgData = msgData;
    }
}
