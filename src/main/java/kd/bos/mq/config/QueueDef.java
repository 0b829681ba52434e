package kd.bos.mq.config;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A queue of the configuration: element {@code <queue name="" appid="" sequential="" duration=""
 * maxQueueLength="">} with its {@code <consumer>}.
 */
public class QueueDef implements Cloneable {

    private String name;

    private String appid;

    private boolean sequential;

    private boolean duration = true;

    private int maxQueueLength;

    private ConsumerDef consumer;

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    @XmlAttribute
    public boolean isSequential() {
        return sequential;
    }

    public void setSequential(boolean sequential) {
        this.sequential = sequential;
    }

    @XmlAttribute
    public boolean isDuration() {
        return duration;
    }

    public void setDuration(boolean duration) {
        this.duration = duration;
    }

    @XmlAttribute
    public int getMaxQueueLength() {
        return maxQueueLength;
    }

    public void setMaxQueueLength(int maxQueueLength) {
        this.maxQueueLength = maxQueueLength;
    }

    @XmlElement
    public ConsumerDef getConsumer() {
        return consumer;
    }

    public void setConsumer(ConsumerDef consumer) {
        this.consumer = consumer;
    }

    @Override
    public QueueDef clone() {
        try {
            return (QueueDef) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
