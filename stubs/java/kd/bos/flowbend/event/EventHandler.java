// Stand-in for the platform's flow-bend event handler: reacts to one event type.
package kd.bos.flowbend.event;

import kd.bos.flowbend.bender.FlowBendEvent;
import kd.bos.flowbend.bender.FlowBender;

public interface EventHandler<E extends FlowBendEvent> {

    void handle(E event, FlowBender bender);
}
