// Stand-in for the platform's pigeon message states, stored by their description.
package kd.bos.pigeon.core.support;

public enum MessageStatus {
    READY("ready"),
    RETRY("retry"),
    FAILED("failed");

    private final String desc;

    MessageStatus(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
