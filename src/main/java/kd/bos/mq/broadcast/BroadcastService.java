/*
 * Sends requests to invoke a named method with given parameters through a broadcast channel. Each
 * public send method packs the class name, method name and parameters into a BroadcastItem and
 * serializes it to bytes. It then hands the bytes to Broadcast, optionally scoped to an appid or
 * flagged so the sender also runs it. start() registers the consumer side. Setting the system
 * property boradcast.disable to true turns every operation here into a no-op.
 */
package kd.bos.mq.broadcast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class BroadcastService {

    private static final Log logger = LogFactory.getLog(BroadcastService.class);

    @ScriptDeprecated
    public static void start() {
        // Checked first so that a disabled broadcast skips consumer registration entirely.
        if (broadcastDisable()) {
            return;
        }
        // Registration failures are logged and swallowed, so the caller continues without a
        // registered consumer.
        try {
            Broadcast._$getBroadcast().registerBroadcastConsumer();
        } catch (Exception e) {
            logger.error(e);
        }
    }

    @Deprecated
    @ScriptDeprecated
    public static void boradcastMessage(String className, String methodName, Object[] params) {
        // Deprecated alias that delegates unchanged to broadcastMessage.
        broadcastMessage(className, methodName, params);
    }

    /**
     * 广播执行某个方法，自己不会执行
     * @param className
     * @param methodName
     * @param params
     */
    public static void broadcastMessage(String className, String methodName, Object[] params) {
        if (broadcastDisable()) {
            return;
        }
        BroadcastItem item = new BroadcastItem();
        item.setClassName(className);
        item.setMethod(methodName);
        item.setParams(params);
        // The item is serialized before hand-off, so every element of params must be serializable
        // or toByte throws.
        Broadcast._$getBroadcast().broadcastMessage(toByte(item));
    }

    /**
     * 跟boradcastMessage不同 的是，自己也会执行此广播方法。可用于方法验证
     * @param className
     * @param methodName
     * @param params
     */
    public static void broadcastMessageContainSelf(String className, String methodName, Object[] params) {
        if (broadcastDisable()) {
            return;
        }
        BroadcastItem item = new BroadcastItem();
        item.setClassName(className);
        item.setMethod(methodName);
        item.setParams(params);
        // This flag is the only field that differs from broadcastMessage.
        item.setBroadcastContainSelf(true);
        Broadcast._$getBroadcast().broadcastMessage(toByte(item));
    }

    /**
     * 跟boradcastMessage不同 提供appid,只有指定的appid编译才会调用
     * @param appId
     * @param className
     * @param methodName
     * @param params
     */
    @Deprecated
    @ScriptDeprecated
    public static void boradcastMessageWithApp(String appId, String className, String methodName, Object[] params) {
        // Deprecated alias that delegates unchanged to broadcastMessageWithApp.
        broadcastMessageWithApp(appId, className, methodName, params);
    }

    /**
     * 跟broadcastMessage不同 提供appid,只有指定的appid编译才会调用
     * @param appId
     * @param className
     * @param methodName
     * @param params
     */
    public static void broadcastMessageWithApp(String appId, String className, String methodName, Object[] params) {
        if (broadcastDisable()) {
            return;
        }
        BroadcastItem item = new BroadcastItem();
        item.setClassName(className);
        item.setMethod(methodName);
        item.setParams(params);
        // Uses the appid overload of Broadcast.broadcastMessage, so the appid is passed alongside
        // the bytes rather than stored in the item.
        Broadcast._$getBroadcast().broadcastMessage(appId, toByte(item));
    }

    /**
     * 跟broadcastMessageContainSelf不同 提供appid,只有指定的appid才会调用，自己也会执行此广播方法
     * @param appId
     * @param className
     * @param methodName
     * @param params
     */
    public static void broadcastMessageContainSelfWithApp(String appId, String className, String methodName, Object[] params) {
        if (broadcastDisable()) {
            return;
        }
        BroadcastItem item = new BroadcastItem();
        item.setClassName(className);
        item.setMethod(methodName);
        item.setParams(params);
        item.setBroadcastContainSelf(true);
        // Combines both variants: the self flag travels inside the item and the appid goes to
        // Broadcast.
        Broadcast._$getBroadcast().broadcastMessage(appId, toByte(item));
    }

    /**
     * Uses standard Java serialization into a fresh byte array; any failure, such as a
     * non-serializable parameter, is wrapped in an unchecked RuntimeException, so callers need no
     * checked handling.
     */
    private static byte[] toByte(Object o) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);) {
            oos.writeObject(o);
            return baos.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean broadcastDisable() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; an unset
        // or other value keeps broadcasting enabled. The key must be set with exactly this
        // spelling.
        return Boolean.getBoolean("boradcast.disable");
    }

}
