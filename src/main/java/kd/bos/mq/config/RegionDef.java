package kd.bos.mq.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A region of the queue configuration: element {@code <region name="" appid="">} holding queues.
 */
public class RegionDef {

    private String name;

    private String appid;

    private List<QueueDef> queues;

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

    @XmlElement(name = "queue")
    public List<QueueDef> getQueues() {
        return queues;
    }

    public void setQueues(List<QueueDef> queues) {
        this.queues = queues;
    }

    @Override
    public String toString() {
        return name;
    }
}
