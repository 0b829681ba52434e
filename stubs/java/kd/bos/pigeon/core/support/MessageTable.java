// Stand-in for the platform's pigeon table kinds: general messages and big messages.
package kd.bos.pigeon.core.support;

public enum MessageTable {
    GENERAL("general"),
    BIG("big");

    private final String desc;

    MessageTable(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
