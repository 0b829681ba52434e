package kd.bos.mq.demo;

import java.util.Optional;

/**
 * BOS消息
 */
public class BosMessage {
    /**
     * BOS消息前缀
     */
    public static final String BOS_MESSAGE_PREFIX = "###BOS_MESSAGE###";

    /**
     * 消息类型
     */
    private final BosMessageType type;
    /**
     * 消息内容
     */
    private final String content;

    public BosMessage(BosMessageType type, String content) {
        this.type = type;
        this.content = content;
    }

    /**
     * 尝试从全量消息体中解析BOS消息
     *
     * @param fullMessage 全量消息体
     * @return 如果是BOS消息，返回解析后的BOS消息
     */
    public static Optional<BosMessage> fromFullMessage(String fullMessage) {
        if (fullMessage.startsWith(BOS_MESSAGE_PREFIX)) {
            String[] parts = fullMessage.split("@");
            // Only exactly three parts are accepted: prefix, type and content. Content containing
            // '@' yields more parts and is treated as a normal message. Empty content also fails,
            // since split drops the trailing empty string, e.g. "###BOS_MESSAGE###@FLOWBEND_PING@"
            // gives 2 parts. An unknown type name is treated as a normal message too.
            if (parts.length == 3) {
                BosMessageType type;
                try {
                    type = BosMessageType.valueOf(parts[1]);
                } catch (IllegalArgumentException e) {
                    return Optional.empty();
                }
                String content = parts[2];

                return Optional.of(new BosMessage(type, content));
            }
        }
        return Optional.empty();
    }

    public BosMessageType getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getFullMessage() {
        return String.format("%s@%s@%s", BOS_MESSAGE_PREFIX, type.name(), content);
    }

    @Override
    public String toString() {
        return getFullMessage();
    }
}
