/*
 * Uploads a crash dump and diagnostic logs, and only when both configured paths are non-empty.
 * Construction uploads an unreported crash dump and runs a forced check that sends an existing
 * diagnostic file. ConnectionThread then calls reportIfDue on each loop pass. That unforced check
 * acts only after six hours, and only when the connection opened without any login or registration
 * succeeding. It either uploads the diagnostic file or starts a 30-minute log capture into it and
 * checks again later. Upload progress lives in retryStore and in reportDone, both updated by the
 * callbacks.
 */
package com.jalnovia.android.push.connection;

import android.content.Context;
import android.os.Bundle;

import com.jalnovia.android.common.support.FileUtils;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.Profiler;
import com.jalnovia.android.support.StringUtils;
import com.jalnovia.android.push.PushConfig;
import com.jalnovia.android.push.PushVersion;
import com.jalnovia.android.push.client.AppPreferences;
import com.jalnovia.android.push.net.PushReporter;
import com.jalnovia.android.push.store.ConnectionEvents;
import com.jalnovia.android.push.store.PreferenceStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;

public class DiagnosticReporter {
    static String TAG = "PushConnDiagnostic";
    /**
     * The key includes the library version, so a new version starts a fresh retry count.
     */
    static final String DIAGNOSTIC_RETRY_KEY = "diagnostic_retried_" + PushVersion.VERSION;

    private Context context;
    private PushConnService service;

    private long startTime = System.currentTimeMillis();
    /**
     * Unforced checks do nothing until six hours after construction.
     */
    private long nextReportTime = startTime + 21600000L; // 6hours
    private boolean enabled = !StringUtils.isNullOrEmpty(PushConfig.getDiagnosticLogFilePath()) && !StringUtils.isNullOrEmpty(PushConfig.getCrashDumpFilePath());

    PreferenceStore retryStore;
    /**
     * Set by DiagnosticReportCallback on any server answer, or here when collection fails; it
     * stops all later unforced checks.
     */
    boolean reportDone = false;

    public DiagnosticReporter(Context context, PushConnService service) {
        super();
        this.context = context;
        this.service = service;
        retryStore = PreferenceStore.getInstance(context);

        if (this.enabled) {
            reportCrashDump();
            checkAndReport(true, false, 0);
        }
    }

    /**
     * forceReport skips the time and event gating. asynch allows starting a new log capture when
     * no file is ready, which the constructor's forced call never does. A non-positive now means
     * the current time.
     */
    private void checkAndReport(boolean forceReport, boolean asynch, long now) {
        try {
            if (now <= 0) {
                now = System.currentTimeMillis();
            }
            if (!forceReport) {
                if (reportDone) {
                    return;
                }
                if (now < nextReportTime) {
                    return;
                }
                // Unforced reports go out only when the connection opened at least once but
                // neither login nor registration ever succeeded.
                if (ConnectionEvents.get(ConnectionEvents.OPEN) <= 0 || ConnectionEvents.get(ConnectionEvents.LOGIN_SUCCESS) > 0 || ConnectionEvents.get(ConnectionEvents.REGISTER_SUCCESS) > 0) {
                    return;
                }
            }
            int retryCount = retryStore.getInt(DIAGNOSTIC_RETRY_KEY, 0);
            if (retryCount < 2) {
                // 1, Check if diagnostics report is already done. If not, try to
                // report the diagnostics at most 2 times
                File diagnosticFile = new File(PushConfig.getDiagnosticLogFilePath());
                // A file over 100 bytes is taken to hold collected data; it is uploaded and the
                // next check moves 12 hours out.
                if (diagnosticFile.exists() && diagnosticFile.length() > 100) {
                    reportDiagnostics(diagnosticFile, retryCount);
                    nextReportTime = System.currentTimeMillis() + 43200000L;
                } else if (asynch) {
                    // 2, Collect the diagnostics first, then try to
                    // report them in 30mins
                    if (collectDiagnostics(diagnosticFile)) {
                        // The capture runs for 30 minutes, so the next check, 30 minutes away,
                        // should find the file filled and upload it.
                        nextReportTime = System.currentTimeMillis() + 1800000L;
                    } else {
                        // 3, Collecting failed, give it up
                        reportDone = true;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.warn(TAG, "Diagnostic info report exception, %s", e.getMessage());
        }
    }

    /**
     * Reads the whole dump line by line and uploads it; the callback then deletes it and writes
     * the marker. Errors are only logged, so construction never fails here.
     */
    private void reportCrashDump() {
        try {
            File file = new File(PushConfig.getCrashDumpFilePath());
            // The ".rep" marker file tells that the crash dump was reported already
            File repFile = new File(FileUtils.stripExtension(PushConfig.getCrashDumpFilePath()) + ".rep");
            if (file.exists() && !repFile.exists()) {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(file));

                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
                br.close();

                AppPreferences appPref = AppPreferences.getInstance(this.context);
                PushReporter.report(this.context, appPref.getAppKey(), appPref.getAppSecret(), appPref.getClientId(), sb.toString(), new CrashReportCallback(this, file, repFile));
            }
        } catch (Throwable e) {
            Logger.warn(TAG, "Crash info report exception, %s", e.getMessage());
        }
    }

    public void reportIfDue() {
        this.scheduleReport(0);
    }

    public void scheduleReport(long now) {
        if (enabled) {
            checkAndReport(false, true, now);
        }
    }

    /**
     * Writes a header and one line per profiler entry, then hands the same open stream to
     * Logger.captureTo for 30 minutes, with DiagnosticSaveTask closing it afterwards. The stream
     * stays open here because the capture keeps writing to it. The flush makes the stats come
     * before the captured log. Returns false only on an exception.
     */
    public boolean collectDiagnostics(File file) {
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);

            PrintWriter pw = new PrintWriter(fos);
            pw.write(">>DiagnosticInfo\n");
            Bundle statsBundle = Profiler.getStatsBundle();
            for (String key : statsBundle.keySet()) {
                Bundle stat = statsBundle.getBundle(key);
                if (stat != null) {
                    pw.write(key);
                    pw.write("(calls=");
                    pw.write(String.valueOf(stat.getLong("calls")));
                    pw.write(",time=");
                    // The stored time value is divided by 1000 for display, e.g. 2500 is written
                    // as 2.5ms.
                    pw.write(String.valueOf((double) stat.getLong("time") / 1000));
                    pw.write("ms)\n");
                }
            }
            pw.write("\n");
            pw.flush();
            int pid = Logger.getPid();
            Logger.captureTo(fos, 1800000L, new DiagnosticSaveTask(this, pid, fos));
        } catch (Exception e) {
            Logger.warn(TAG, "Collect diagnostic info exception, %s", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns true once the upload is queued; its outcome arrives through
     * DiagnosticReportCallback, which updates the retry store and deletes the file.
     */
    public boolean reportDiagnostics(File file, int retryCount) {
        try {
            StringBuilder content = new StringBuilder();
            BufferedReader buff = new BufferedReader(new FileReader(file));

            String line;
            // The limit is checked before each line is added, so the text can pass 10240 chars by
            // one line: 10200 chars plus a 100-char line gives 10301, then reading stops.
            while ((line = buff.readLine()) != null && content.length() < 10240) {
                content.append(line);
                content.append("\n");
            }
            buff.close();

            AppPreferences appPref = AppPreferences.getInstance(context);
            PushReporter.report(context, appPref.getAppKey(), appPref.getAppSecret(), appPref.getClientId(), content.toString(),
                    new DiagnosticReportCallback(this, file, retryCount));
            return true;
        } catch (Exception e) {
            Logger.warn(TAG, "Diagnostic info report exception, %s", e.getMessage());
            return false;
        }
    }
}
