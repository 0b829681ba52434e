package kd.bos.mq.config;

import kd.bos.mq.support.partition.MQConfig;

/**
 * A configuration plug-in that fails while the property test.mq.plugins is set.
 */
public class FailingMQConfig implements MQConfig {

    @Override
    public String generateConfig() {
        if (Boolean.getBoolean("test.mq.plugins")) {
            throw new IllegalStateException("plug-in failure");
        }
        return null;
    }
}
