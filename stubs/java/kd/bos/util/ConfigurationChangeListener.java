// Stand-in for the platform's configuration listener: told when a watched key gets a new value.
package kd.bos.util;

public interface ConfigurationChangeListener {

    void onChange(Object key, Object newValue);
}
