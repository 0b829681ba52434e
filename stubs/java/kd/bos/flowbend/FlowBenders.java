// Stand-in for the platform's flow-bender registry: one flow bender for the MQ component per process.
package kd.bos.flowbend;

import kd.bos.flowbend.bender.ComponentNames;
import kd.bos.flowbend.bender.FlowBender;

public final class FlowBenders {

    private static volatile FlowBender mq;

    private FlowBenders() {
    }

    /** The MQ flow bender, created with names on the first call; later names are ignored. */
    public static FlowBender getMQ(ComponentNames names) {
        FlowBender bender = mq;
        if (bender == null) {
            synchronized (FlowBenders.class) {
                bender = mq;
                if (bender == null) {
                    bender = new FlowBender("mq", names);
                    mq = bender;
                }
            }
        }
        return bender;
    }
}
