// Stand-in for the platform's ElectFactory: hands out one Elector per name within this process.
package kd.bos.elect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ElectFactory {

    private static final Map<String, Elector> ELECTORS = new ConcurrentHashMap<>();

    private ElectFactory() {
    }

    public static Elector getElector(String name) {
        return ELECTORS.computeIfAbsent(name, Elector::new);
    }
}
