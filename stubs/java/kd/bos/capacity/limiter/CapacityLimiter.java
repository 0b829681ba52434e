// Stand-in for the platform's CapacityLimiter: compares a value with a scene's limit. Over the limit it
// throws a KDException when the scene says so, otherwise logs a warning (if asked) and returns false.
package kd.bos.capacity.limiter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class CapacityLimiter {

    private static final Logger LOG = LoggerFactory.getLogger(CapacityLimiter.class);

    private CapacityLimiter() {
    }

    public static boolean limit(CapacityScene scene, long value, String detail) {
        if (value <= scene.getLimit()) {
            return true;
        }
        String unit = scene.getShowUnit().isEmpty() ? "" : " " + scene.getShowUnit();
        String message = String.format("%s (%s): value %d%s is over the limit %d%s, %s", scene.getName(),
                scene.getDesc(), value, unit, scene.getLimit(), unit, detail);
        if (scene.isThrow()) {
            throw new KDException(BosErrorCode.capacityLimit, message);
        }
        if (scene.isLog()) {
            LOG.warn("capacity limit exceeded: {}", message);
        }
        return false;
    }
}
