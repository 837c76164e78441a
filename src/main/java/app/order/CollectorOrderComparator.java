/*
 * Sorts ACRA collectors by their Order, ascending by enum ordinal; a collector whose getOrder
 * throws is treated as NORMAL.
 */
package app.order;

import java.util.Comparator;

import org.acra.collector.Collector;

public final class CollectorOrderComparator implements Comparator {

    public static final CollectorOrderComparator instance = new CollectorOrderComparator();

    @Override
    public final int compare(Object first, Object second) {
        final Collector firstCollector = (Collector) first;
        final Collector secondCollector = (Collector) second;
        // A collector whose order cannot be read counts as NORMAL
        Collector.Order firstOrder;
        try {
            firstOrder = firstCollector.getOrder();
        } catch (Exception e) {
            firstOrder = Collector.Order.NORMAL;
        }
        Collector.Order secondOrder;
        try {
            secondOrder = secondCollector.getOrder();
        } catch (Exception e) {
            secondOrder = Collector.Order.NORMAL;
        }
        // Ordinals are small and non-negative, so the difference keeps the right sign: the earlier
        // enum constant sorts first, and equal orders give 0.
        return firstOrder.ordinal() - secondOrder.ordinal();
    }
}
