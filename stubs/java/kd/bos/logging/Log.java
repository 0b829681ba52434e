// Stand-in for the platform's logging facade: the log methods the MQ module calls.
package kd.bos.logging;

public interface Log {

    boolean isDebugEnabled();

    void debug(String msg);

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void warn(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void error(String format, Object... args);
}
