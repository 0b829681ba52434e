package kd.bos.mq.support;

/**
 * Turns a {@link Message} into the bytes sent to the broker and back.
 */
public abstract class MessageSerde {

    public static MessageSerde get() {
        return HessianMessageSerde.instance;
    }

    public abstract byte[] encode(Message message);

    public abstract Message decode(byte[] bytes);
}
