// Stand-in for the platform's BosErrorCode: the error codes the message-queue module throws with.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode mqException = new ErrorCode("bos.mqException", "MQ error");
    public static final ErrorCode rabbitmqException = new ErrorCode("bos.rabbitmqException", "RabbitMQ error");
    public static final ErrorCode rocketmqException = new ErrorCode("bos.rocketmqException", "RocketMQ error");
    public static final ErrorCode mqServerConfiguration =
            new ErrorCode("bos.mqServerConfiguration", "MQ server configuration error");
    public static final ErrorCode mqConfiguration = new ErrorCode("bos.mqConfiguration", "MQ configuration error");
    public static final ErrorCode rocketmqConfiguration =
            new ErrorCode("bos.rocketmqConfiguration", "RocketMQ configuration error");
    public static final ErrorCode capacityLimit = new ErrorCode("bos.capacityLimit", "capacity limit exceeded");

    private BosErrorCode() {
    }
}
