// Stand-in for the platform's ConfigSense: the kinds of tenant-layer configuration that can be looked up.
package kd.bos.config;

public enum ConfigSense {
    MqQueueConfig
}
