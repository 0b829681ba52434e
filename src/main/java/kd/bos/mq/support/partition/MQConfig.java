package kd.bos.mq.support.partition;

/**
 * A plug-in, found through the ExtensionFactory, that adds regions to the queue configuration.
 */
public interface MQConfig {

    /**
     * @return queue configuration XML with root element {@code <root>}, or null for none
     */
    String generateConfig();
}
