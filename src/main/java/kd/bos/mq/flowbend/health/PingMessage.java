/*
 * Ping payload that names the sending host, the send time and whether it targets the primary
 * queue; it travels as text in host#timestamp#isPrimary form, which fromString reverses.
 */
package kd.bos.mq.flowbend.health;

import java.io.Serializable;

public class PingMessage implements Serializable {
    private String host;
    private long timestamp;
    private boolean isPrimary;

    public PingMessage(String host, long timestamp, boolean isPrimary) {
        this.host = host;
        this.timestamp = timestamp;
        this.isPrimary = isPrimary;
    }

    public String getHost() {
        return host;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    @Override
    public String toString() {
        return String.format("%s#%s#%s", host, timestamp, isPrimary);
    }

    /**
     * Example: hostA#1000#true yields host hostA, timestamp 1000 and primary true; a non-numeric
     * time throws NumberFormatException.
     */
    public static PingMessage fromString(String s) {
        String[] parts = s.split("#");
        return new PingMessage(parts[0], Long.parseLong(parts[1]), Boolean.parseBoolean(parts[2]));
    }
}
