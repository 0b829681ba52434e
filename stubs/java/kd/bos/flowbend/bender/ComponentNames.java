// Stand-in for the platform's component pair: names of the primary and standby component.
package kd.bos.flowbend.bender;

public interface ComponentNames {

    String primary();

    String standby();
}
