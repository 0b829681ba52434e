package kd.bos.mq.broadcast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.mq.MQTestSupport;

/**
 * The other instance of a broadcast test: started as its own process with an instance id and the
 * test's mq.server, it starts the MQ service and prints READY, then a line per broadcast call it
 * runs; it exits when its standard input closes.
 */
public class BroadcastPeer {

    /** The calls run in this process. */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    /** The broadcast target: records arg, or throws for "fail". */
    public static void call(String arg) {
        if ("fail".equals(arg)) {
            throw new IllegalStateException(arg);
        }
        CALLS.add(arg);
        System.out.println("CALL " + arg);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("instance.id", args[0]);
        System.setProperty("mq.server", args[1]);
        System.setProperty("app.split", "true");
        System.setProperty("app.ids", "iscb");
        MQTestSupport.start();
        System.out.println("READY");
        while (System.in.read() >= 0) {
            // runs until the test ends
        }
        System.exit(0);
    }
}
