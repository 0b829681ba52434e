package kd.bos.mq.dlx;

/**
 * How discarded messages are kept: DEFAULT sends them to the DLX server through DLXService.
 */
public enum DLXStrategy {
    DEFAULT
}
