/*
 * Accepts files whose names end with ACRA's report file extension; the directory is not consulted.
 */
package app.stacktrace;

import java.io.File;
import java.io.FilenameFilter;

import org.acra.ACRAConstants;

public final class StacktraceFilter implements FilenameFilter {

    public static final StacktraceFilter instance = new StacktraceFilter();

    @Override
    public final boolean accept(File dir, String name) {
        return name.endsWith(ACRAConstants.REPORTFILE_EXTENSION);
    }
}
