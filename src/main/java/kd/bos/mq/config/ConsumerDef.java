package kd.bos.mq.config;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The consumer of a queue: element {@code <consumer class="" concurrency="" autoAck="">}, where
 * class names a {@link kd.bos.mq.MessageConsumer}.
 */
public class ConsumerDef {

    private String className;

    private int concurrency = 1;

    private boolean autoAck;

    @XmlAttribute(name = "class")
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @XmlAttribute
    public int getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    @XmlAttribute
    public boolean isAutoAck() {
        return autoAck;
    }

    public void setAutoAck(boolean autoAck) {
        this.autoAck = autoAck;
    }
}
