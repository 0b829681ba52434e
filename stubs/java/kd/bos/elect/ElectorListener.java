// Stand-in for the platform's ElectorListener: told when this node becomes or stops being master.
package kd.bos.elect;

public interface ElectorListener {

    void notifyMaster();

    void notifyLostMaster();
}
