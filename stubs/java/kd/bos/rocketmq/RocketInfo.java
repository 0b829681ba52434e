// Stand-in for the platform's RocketMQ server description: cluster name and name-server address.
package kd.bos.rocketmq;

public class RocketInfo {
    private final String clustername;
    private final String host;

    public RocketInfo(String clustername, String host) {
        this.clustername = clustername;
        this.host = host;
    }

    public String getClustername() {
        return clustername;
    }

    public String getHost() {
        return host;
    }
}
