/*
 * Default answers for ACRA's ReportingAdministrator hooks. Each should-method returns true
 * whatever its arguments, so collecting, sending, finishing the activity and killing the
 * application all go ahead.
 */
package app.report;

import android.content.Context;

import org.acra.builder.LastActivityManager;
import org.acra.builder.ReportBuilder;
import org.acra.config.CoreConfiguration;
import org.acra.config.ReportingAdministrator;
import org.acra.data.CrashReportData;

public final class ReportingAdministratorDefaults {

    public static boolean shouldFinishActivity(ReportingAdministrator administrator, Context context, CoreConfiguration configuration, LastActivityManager manager) {
        return true;
    }

    public static boolean shouldKillApplication(ReportingAdministrator administrator, Context context, CoreConfiguration configuration, ReportBuilder builder, CrashReportData data) {
        return true;
    }

    public static boolean shouldSendReport(ReportingAdministrator administrator, Context context, CoreConfiguration configuration, CrashReportData data) {
        return true;
    }

    /**
     * Returning true lets collection begin for every crash.
     */
    public static boolean shouldStartCollecting(ReportingAdministrator administrator, Context context, CoreConfiguration configuration, ReportBuilder builder) {
        return true;
    }

    /**
     * A dropped report triggers no action.
     */
    public static void notifyReportDropped(ReportingAdministrator administrator, Context context, CoreConfiguration configuration) {
    }
}
