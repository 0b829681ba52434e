/*
 * Holds the string identifiers for three MQ types; the private constructor blocks instantiation.
 */
package kd.bos.mq;

public class Constants {

    public static final String MQ_TYPE_RABBIT = "rabbitmq";
    public static final String MQ_TYPE_PIGEON = "pigeon";
    public static final String MQ_TYPE_FAKE = "fakemq";
    
    private Constants() {
        
    }

}
