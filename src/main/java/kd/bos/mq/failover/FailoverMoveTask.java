package kd.bos.mq.failover;

import java.util.List;

import kd.bos.mq.support.Message;

/**
 * Moves the messages that a failover MQ kept for one queue back to the queue's origin MQ: init,
 * then getBatchMessageList, move and afterMove until a batch is empty, then recycleResource.
 */
public interface FailoverMoveTask {

    void init(String region, String queueRealName);

    List<Message> getBatchMessageList();

    void move(List<Message> messageList);

    void afterMove();

    void recycleResource();
}
