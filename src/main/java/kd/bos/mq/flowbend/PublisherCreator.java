/*
 * Creates a plain publisher through the MQ factory extension registered for the given type,
 * forcing the fake MQ type in lightweight deployments whatever type was requested.
 */
package kd.bos.mq.flowbend;

import kd.bos.extension.ExtensionFactory;
import kd.bos.instance.Instance;
import kd.bos.mq.Constants;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public class PublisherCreator {
    private static final ExtensionFactory<MQFactory> mqExtensionFactory = ExtensionFactory.getExtensionFacotry(MQFactory.class);
    /**
     * @Description 获取原始的publish的对象
     * @return kd.bos.mq.MessagePublisher
     * @param mqType
     * @param region
     * @param queue
     */
    public static MessagePublisher createOriginalSimplePublisher(String mqType,
                                                                 String region,
                                                                 String queue) {
        String realType = mqType;
        // 轻量部署时使用fakemq
        if (Instance.isLightWeightDeploy()) {
            realType = Constants.MQ_TYPE_FAKE;
        }
        // The extension is looked up by type string; region and queue pass straight through to
        // that factory.
        return mqExtensionFactory.getExtension(realType).createSimplePublisher(region, queue);
    }
}
