// Stand-in for the platform's lifecycle Service: a named component that can be started and stopped.
package kd.bos.framework.lifecycle;

public interface Service {

    String getName();

    boolean isStarted();

    void start();

    void stop();
}
