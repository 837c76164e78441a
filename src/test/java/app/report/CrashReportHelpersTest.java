/*
 * Unit-tests the crash-report helpers without Robolectric: collector ordering, the stack-trace
 * file filter, the no-op proxy handler and the administrator defaults. collector() builds
 * Collectors whose getOrder can throw.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.acra.builder.ReportBuilder;
import org.acra.collector.Collector;
import org.acra.config.CoreConfiguration;
import org.acra.data.CrashReportData;
import org.junit.Test;

import app.order.CollectorOrderComparator;
import app.stacktrace.StacktraceFilter;

public class CrashReportHelpersTest {

    static Collector collector(Collector.Order order) {
        return new Collector() {
            @Override
            public void collect(Context context, CoreConfiguration config, ReportBuilder builder, CrashReportData data) {
            }

            @Override
            public Collector.Order getOrder() {
                // A null order makes getOrder throw, which is the case the comparator has to
                // survive.
                if (order == null) throw new IllegalStateException("no order");
                return order;
            }
        };
    }

    @Test
    public void collectorsSortByOrderAndAThrowingOneCountsAsNormal() {
        Collector late = collector(Collector.Order.LAST), broken = collector(null), first = collector(Collector.Order.FIRST);
        List<Collector> list = new ArrayList<>(Arrays.asList(late, broken, first));
        list.sort(CollectorOrderComparator.instance);
        // The throwing collector lands between FIRST and LAST and compares equal to NORMAL, so a
        // failing getOrder counts as NORMAL.
        assertEquals(Arrays.asList(first, broken, late), list);
        assertEquals(0, CollectorOrderComparator.instance.compare(broken, collector(Collector.Order.NORMAL)));
    }

    @Test
    public void onlyStacktraceFilesAreReportFiles() {
        // Only names ending exactly in ".stacktrace" pass: a suffix after it, or another letter
        // case, fails.
        assertTrue(StacktraceFilter.instance.accept(new File("/x"), "1234-approved.stacktrace"));
        assertFalse(StacktraceFilter.instance.accept(new File("/x"), "report.stacktrace.tmp"));
        assertFalse(StacktraceFilter.instance.accept(new File("/x"), "report.STACKTRACE"));
    }

    @Test
    public void noOpStubAnswersEveryCallWithItself() {
        // The proxy also implements Comparable, so one handler serves more than one interface.
        Runnable stub = (Runnable) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Runnable.class, Comparable.class}, NoOpInvocationHandler.instance);
        stub.run();
        // invoke needs no method or arguments and returns the proxy passed in.
        assertSame(stub, NoOpInvocationHandler.instance.invoke(stub, null, null));
    }

    @Test
    public void administratorDefaultsLetEveryStepGoAhead() {
        // All four return true even when every argument is null.
        assertTrue(ReportingAdministratorDefaults.shouldStartCollecting(null, null, null, null));
        assertTrue(ReportingAdministratorDefaults.shouldSendReport(null, null, null, null));
        assertTrue(ReportingAdministratorDefaults.shouldFinishActivity(null, null, null, null));
        assertTrue(ReportingAdministratorDefaults.shouldKillApplication(null, null, null, null, null));
    }
}
