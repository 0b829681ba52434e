// Stand-in for the platform's gauge metric: reads its current value from a supplier.
package kd.bos.metric;

import java.util.function.Supplier;

public class Gauger<T> {
    private volatile Supplier<T> valueSupplier;

    public void setValueSupplier(Supplier<T> valueSupplier) {
        this.valueSupplier = valueSupplier;
    }

    public T getValue() {
        Supplier<T> supplier = valueSupplier;
        return supplier == null ? null : supplier.get();
    }
}
