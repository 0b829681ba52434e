package kd.bos.mq.delay;

/**
 * The delay levels, in seconds, that delayed and retried messages wait for.
 */
public class DelayControlManager {

    public static final int[] supportMetaTime = {1, 5, 10, 30, 60, 120, 300, 600, 1800, 3600, 7200};

    private DelayControlManager() {
    }

    /**
     * @return the shortest level not below seconds, or the longest level
     */
    public static int delayLevel(int seconds) {
        for (int level : supportMetaTime) {
            if (level >= seconds) {
                return level;
            }
        }
        return supportMetaTime[supportMetaTime.length - 1];
    }
}
