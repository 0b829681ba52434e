// Stand-in for the platform's CapacityScene: describes one capacity check (name, limit, and what to do when
// the limit is exceeded: throw or log; the metric flag is not used here).
package kd.bos.capacity.limiter;

public class CapacityScene {

    private final String name;
    private final String desc;
    private final int limit;
    private final boolean isThrow;
    private final boolean isLog;
    private String showUnit = "";

    public CapacityScene(String name, String desc, int limit, boolean isThrow, boolean isLog, boolean isMetric) {
        this.name = name;
        this.desc = desc;
        this.limit = limit;
        this.isThrow = isThrow;
        this.isLog = isLog;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isThrow() {
        return isThrow;
    }

    public boolean isLog() {
        return isLog;
    }

    public String getShowUnit() {
        return showUnit;
    }

    public void setShowUnit(String showUnit) {
        this.showUnit = showUnit == null ? "" : showUnit;
    }
}
