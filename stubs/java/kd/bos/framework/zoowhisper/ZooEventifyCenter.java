// Stand-in for the platform's coordination-service event center: an in-memory node tree of this process.
// Each (configUrl, path) node holds key/value children; watchers of a node are called synchronously,
// on the writing thread, after each setNode or removeNode on it.
package kd.bos.framework.zoowhisper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooEventifyCenter {

    private static final Logger LOG = LoggerFactory.getLogger(ZooEventifyCenter.class);

    private final Map<String, Map<String, String>> nodes = new ConcurrentHashMap<>();
    private final Map<String, List<NodeChangeListener>> watchers = new ConcurrentHashMap<>();

    ZooEventifyCenter() {
    }

    /** Stores child key=value under the node and notifies the node's watchers. */
    public void setNode(String configUrl, String path, String key, String value) {
        if (value == null) {
            removeNode(configUrl, path, key);
            return;
        }
        nodes.computeIfAbsent(nodeKey(configUrl, path), k -> new ConcurrentHashMap<>()).put(key, value);
        fire(configUrl, path, key, value);
    }

    /** Removes child key from the node and notifies the node's watchers with value null. */
    public void removeNode(String configUrl, String path, String key) {
        Map<String, String> children = nodes.get(nodeKey(configUrl, path));
        if (children != null) {
            children.remove(key);
        }
        fire(configUrl, path, key, null);
    }

    /** A copy of the node's children; an empty map when it has none. */
    public Map<String, String> getChildren(String configUrl, String path) {
        Map<String, String> children = nodes.get(nodeKey(configUrl, path));
        return children == null ? new HashMap<>() : new HashMap<>(children);
    }

    public void addWatch(String configUrl, String path, NodeChangeListener listener) {
        watchers.computeIfAbsent(nodeKey(configUrl, path), k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    private void fire(String configUrl, String path, String key, String value) {
        List<NodeChangeListener> listeners = watchers.get(nodeKey(configUrl, path));
        if (listeners == null) {
            return;
        }
        for (NodeChangeListener listener : listeners) {
            try {
                listener.onChange(key, value);
            } catch (RuntimeException e) {
                LOG.warn("watcher of {} {} failed on {}", configUrl, path, key, e);
            }
        }
    }

    private static String nodeKey(String configUrl, String path) {
        return configUrl + '\u0000' + path;
    }
}
