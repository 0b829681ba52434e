/*
 * Encodes a Message to bytes and decodes it back using InnerHessianSerializer. The class holds no
 * state, so the single static instance can be shared.
 */
package kd.bos.mq.support;

import kd.bos.serializer.inner.InnerHessianSerializer;

public class HessianMessageSerde extends MessageSerde {

    public static final HessianMessageSerde instance = new HessianMessageSerde();

    @Override
    public byte[] encode(Message message) {
        return InnerHessianSerializer.serializeMessage(message);
    }

    @Override
    public Message decode(byte[] bytes) {
        return (Message) InnerHessianSerializer.deserializeMessage(bytes);
    }
}
