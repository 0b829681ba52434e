package kd.bos.mq.config;

import kd.bos.mq.support.partition.MQConfig;

/**
 * A configuration plug-in that adds queue plugin_queue while the property test.mq.plugins is set.
 */
public class PluginMQConfig implements MQConfig {

    @Override
    public String generateConfig() {
        return Boolean.getBoolean("test.mq.plugins") ? "<root><region name=\"sources\"><queue name=\"plugin_queue\">"
                + "<consumer class=\"kd.bos.mq.RecordingConsumer\"/></queue></region></root>" : null;
    }
}
