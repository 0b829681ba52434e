/*
 * Reply to a ping: the source host and time copied from the ping, the receiving host and its
 * receive time, and which queue was pinged. The reply is sent to the source host, and receive time
 * minus source time becomes the round-trip sample.
 */
package kd.bos.mq.flowbend.health;

import java.io.Serializable;

public class PongMessage implements Serializable {
    private String srcHost;
    private long srcTimeStamp;
    private String recHost;
    private long recTimeStamp;
    private boolean isPrimary;

    public PongMessage(String srcHost, long srcTimeStamp, String recHost, long recTimeStamp, boolean isPrimary) {
        this.srcHost = srcHost;
        this.srcTimeStamp = srcTimeStamp;
        this.recHost = recHost;
        this.recTimeStamp = recTimeStamp;
        this.isPrimary = isPrimary;
    }

    public String getSrcHost() {
        return srcHost;
    }

    public long getSrcTimeStamp() {
        return srcTimeStamp;
    }

    public String getRecHost() {
        return recHost;
    }

    public long getRecTimeStamp() {
        return recTimeStamp;
    }

    public boolean isPrimary() {
        return isPrimary;
    }
}
