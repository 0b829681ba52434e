/*
 * Entry point invoked by name on the pinging host; it hands each pong to the manager's flow
 * bender.
 */
package kd.bos.mq.flowbend.health;

import kd.bos.mq.flowbend.MQFlowBendManager;

public class PongMessageReceiver {
    private PongMessageReceiver() {
    }

    public static void onPongMessage(PongMessage pongMessage) {
        MQPingPong.onPongMessage(MQFlowBendManager.getFlowBender(), pongMessage);
    }
}
