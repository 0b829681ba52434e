// Stand-in for the platform's flow-bend settings: names of the system properties for the MQ component.
package kd.bos.flowbend;

public final class FlowBendConfig {

    /** "true" turns flow bending between the primary and standby MQ on. */
    public static final String FLOWBEND_ENABLE_MQ = "bos.flowbend.mq.enable";

    /** "true" lets both MQs carry traffic at once (dual mode). */
    public static final String FLOWBEND_DUAL_MODE_OF_MQ = "bos.flowbend.mq.dualmode";

    private FlowBendConfig() {
    }
}
