// Stand-in for the platform's node-to-node call service: only this node is reachable, so a call
// to the local address runs the named public static method in this process.
package kd.bos.service.invoke.endpoint;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.NetAddressUtils;

public final class EndPointInvokeServiceHelper {

    private EndPointInvokeServiceHelper() {
    }

    public static Object invoke(String host, String className, String methodName, Object... args) {
        if (host == null || !host.equals(NetAddressUtils.getLocalIpAddress())) {
            throw new KDException(BosErrorCode.mqException, "no route to host " + host);
        }
        Object[] callArgs = args == null ? new Object[0] : args;
        Method target = null;
        try {
            Class<?> type = Class.forName(className);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers())
                        && m.getParameterCount() == callArgs.length) {
                    target = m;
                    break;
                }
            }
            if (target == null) {
                throw new KDException(BosErrorCode.mqException,
                        "no public static method " + className + "." + methodName + " with " + callArgs.length + " arguments");
            }
            return target.invoke(null, callArgs);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            throw new KDException(cause, BosErrorCode.mqException, "invoke " + className + "." + methodName + " failed");
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, BosErrorCode.mqException, "invoke " + className + "." + methodName + " failed");
        }
    }
}
