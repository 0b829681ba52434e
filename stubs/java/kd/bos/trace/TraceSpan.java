// Stand-in for the platform's trace span: measures how long it was open and logs it at debug.
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceSpan implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(TraceSpan.class);

    private final String type;
    private final String name;
    private final long startNanos = System.nanoTime();
    private final Map<String, String> tags = new LinkedHashMap<>();

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        if (logger.isDebugEnabled()) {
            long micros = (System.nanoTime() - startNanos) / 1000;
            logger.debug("span {}:{} took {} us, tags {}", type, name, micros, tags);
        }
    }
}
