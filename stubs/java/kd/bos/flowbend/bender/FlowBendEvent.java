// Stand-in for the platform's flow-bend event: marker for events handed to a flow bender.
package kd.bos.flowbend.bender;

import java.io.Serializable;

public interface FlowBendEvent extends Serializable {
}
