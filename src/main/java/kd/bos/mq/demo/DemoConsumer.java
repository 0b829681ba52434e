/*
 * Consumes string message bodies, routing those that parse as BOS internal messages to a switch on
 * their type and everything else to a plain logging handler. Each path acknowledges the message
 * once handling completes and discards it if handling throws. A flow-task ping is answered by
 * turning its content into a PingMessage and sending a pong for it.
 */
package kd.bos.mq.demo;

import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.flowbend.health.MQPingPong;
import kd.bos.mq.flowbend.health.PingMessage;

public class DemoConsumer implements MessageConsumer {
    private static final Log logger = LogFactory.getLog(DemoConsumer.class);

    /**
     * BOS内部消息与普通消息分开处理
     */
    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        // The body must be a String; the cast throws outside any try block otherwise, so neither
        // ack nor discard is called from this method.
        Optional<BosMessage> bosMessage = BosMessage.fromFullMessage((String) body);
        if (bosMessage.isPresent()) {
            onBosMessage(bosMessage.get(), messageId, acker);
        } else {
            onNormalMessage((String) body, messageId, acker);
        }
    }

    /**
     * 获取到BOS内部消息（如健康检查消息）
     *
     * @param bosMessage BOS消息
     * @param msgId      消息ID
     * @param acker      消息确认器
     */
    private void onBosMessage(BosMessage bosMessage, String msgId, MessageAcker acker) {
        try {
            switch (bosMessage.getType()) {
                case FLOWBEND_PING:
                    onFlowBendPing(bosMessage.getContent());
                    break;
                default:
                    break;
            }
            // Reached only after the handler returns normally, so a type with no case in the
            // switch is still acknowledged.
            acker.ack(msgId);
        } catch (Exception e) {
            //消费异常，丢弃消息
            acker.discard(msgId);
            logger.warn("Error when handle message " + bosMessage, e);
        }
    }

    /**
     * 流程任务队列Ping消息回调
     *
     * @param content Ping消息内容
     */
    private void onFlowBendPing(String content) {
        PingMessage pingMessage = PingMessage.fromString(content);
        MQPingPong.sendPongMessage(pingMessage);
    }

    private static void onNormalMessage(String body, String msgId, MessageAcker acker) {
        try {
            logger.info(body);

            //获取本地RequestContext
            RequestContext.get();

            //确认消息
            acker.ack(msgId);

            // Checked after the ack, so the status line is logged only for bodies that contain
            // "rocketmq" and were acknowledged without error.
            if (body.contains("rocketmq")) {
                logger.info("rocketmq's status is running");
            }
        } catch (Exception e) {
            //消费异常，丢弃消息
            acker.discard(msgId);
        }
    }
}
