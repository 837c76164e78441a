/*
 * Gives NORMAL as the order for every collector.
 */
package app.collector;

import org.acra.collector.Collector;

public final class CollectorDefaults {

    public static Collector.Order getOrder(Collector collector) {
        return Collector.Order.NORMAL;
    }
}
