// Stand-in for the platform's flow-bend scheduled task: told the bender and whether this node is master.
package kd.bos.flowbend.bender;

@FunctionalInterface
public interface FlowBendTask {

    void run(FlowBender bender, boolean isMaster);
}
