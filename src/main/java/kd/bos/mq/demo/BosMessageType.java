package kd.bos.mq.demo;

/**
 * BOS消息类型
 */
public enum BosMessageType {
    /**
     * 流程任务队列Ping
     */
    FLOWBEND_PING
}
