// Stand-in for the platform's web dispatch helper: empty, the MQ module only loads it by name.
package kd.bos.web;

public class DispatchServiceHelper {
}
