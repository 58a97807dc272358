/*
 * Stand-in for CrashReporter of the maker's helper library, a crash-report service that no
 * registry serves. Instead of sending a report, it writes one to a file in the app's files folder.
 */
package lib.common.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class CrashReporter {
    private static Thread.UncaughtExceptionHandler previousHandler;
    private static Thread.UncaughtExceptionHandler installedHandler;

    /**
     * Installs one default uncaught-exception handler that writes the app name, the package and
     * the stack trace to the report file, then hands the exception on to the handler that was
     * there before. Registering again replaces the handler rather than stacking another. The two
     * numbers are accepted and not used.
     */
    public static synchronized void register(Context context, final String appName, final String packageName,
                                             long unusedId, int unusedLevel) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != installedHandler) {
            previousHandler = current;
        }
        final File report = new File(context.getApplicationContext().getFilesDir(), "crash-report.txt");
        installedHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                try (PrintWriter writer = new PrintWriter(new FileWriter(report, true))) {
                    writer.println(appName);
                    writer.println(packageName);
                    error.printStackTrace(writer);
                } catch (IOException ignored) {
                    // Nothing more can be done while the thread is dying.
                }
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, error);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(installedHandler);
    }
}
