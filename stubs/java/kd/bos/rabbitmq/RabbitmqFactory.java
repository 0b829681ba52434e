// Stand-in for the platform's RabbitMQ connection factory: opens and caches one AMQP connection
// per server URI, the URI being read from the system property named by the server key.
package kd.bos.rabbitmq;

import java.util.HashMap;
import java.util.Map;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.rabbit.ChannelFactory;

public final class RabbitmqFactory {

    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    private RabbitmqFactory() {
    }

    public static Connection getConnectionByRegion(String region) {
        return getConnection(ChannelFactory.getRegionServerKey(region));
    }

    /** serverKey names a system property holding an AMQP URI, e.g. amqp://guest:guest@127.0.0.1:5672/%2f. */
    public static synchronized Connection getConnection(String serverKey) {
        String uri = System.getProperty(serverKey);
        if (uri == null || uri.isBlank()) {
            throw new KDException(BosErrorCode.rabbitmqException,
                    "no AMQP URI in system property " + serverKey);
        }
        Connection cached = CONNECTIONS.get(uri);
        if (cached != null && cached.isOpen()) {
            return cached;
        }
        try {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setUri(uri);
            factory.setAutomaticRecoveryEnabled(false);
            factory.setConnectionTimeout(3000);
            Connection connection = factory.newConnection();
            CONNECTIONS.put(uri, connection);
            return connection;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.rabbitmqException,
                    "can't connect to rabbitmq server of " + serverKey + ": " + e.getMessage());
        }
    }
}
