package kd.bos.mq.rabbit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Logs a broker operation's failure that its caller goes on from.
 */
public class ExceptionLogger {

    private static final Log logger = LogFactory.getLog(ExceptionLogger.class);

    private ExceptionLogger() {
    }

    public static void log(String operation, Exception e) {
        logger.error("rabbitmq " + operation + " error", e);
    }
}
