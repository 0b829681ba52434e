// Stand-in for the platform's AppGroupListener: told when the node's app grouping changes.
package kd.bos.instance;

public interface AppGroupListener {

    void onAppGroupChanged();
}
