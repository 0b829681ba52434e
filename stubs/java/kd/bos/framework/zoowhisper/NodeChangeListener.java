// Stand-in for the platform's NodeChangeListener: told when a child of a watched node is set or removed
// (value null on removal).
package kd.bos.framework.zoowhisper;

public interface NodeChangeListener {

    void onChange(String key, String value);
}
