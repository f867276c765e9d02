/*
 * Records the outcome of a diagnostic log upload in the reporter's retry store, which limits how
 * often DiagnosticReporter.checkAndReport tries again.
 */
package com.jalnovia.android.push.connection;

import com.jalnovia.android.common.support.FileUtils;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.push.net.ResponseCallback;

import java.io.File;

import org.json.JSONObject;

class DiagnosticReportCallback extends ResponseCallback {
    final DiagnosticReporter reporter;
    final File diagnosticFile;
    final int retryCount;

    DiagnosticReportCallback(DiagnosticReporter reporter, File diagnosticFile, int retryCount) {
        super();
        this.reporter = reporter;
        this.diagnosticFile = diagnosticFile;
        this.retryCount = retryCount;
    }

    @Override
    public void onFailure(Throwable throwable) {
        Logger.warn(DiagnosticReporter.TAG, "Diagnostic info report exception, %s", throwable.getMessage());
        // Each transport failure raises the stored count, and a negative stored count restarts at
        // 1; checkAndReport uploads only while the count is below 2, so two failures end the
        // attempts.
        reporter.retryStore.putInt(DiagnosticReporter.DIAGNOSTIC_RETRY_KEY, retryCount >= 0 ? retryCount + 1 : 1);
    }

    @Override
    public void onResponse(JSONObject response, int errorCode, String errorMessage) {
        if (errorCode == 0) {
            Logger.info(DiagnosticReporter.TAG, "Diagnostic info report success");
        } else {
            Logger.warn(DiagnosticReporter.TAG, "Diagnostic info report failed (code=%d,message=%s)", errorCode, errorMessage);
        }
        // Any server answer, even an error code, counts as final: MAX_VALUE fails the retryCount <
        // 2 check for good under this version's key, and the log file is deleted.
        reporter.reportDone = true;
        reporter.retryStore.putInt(DiagnosticReporter.DIAGNOSTIC_RETRY_KEY, Integer.MAX_VALUE);
        FileUtils.delete(diagnosticFile);
    }
}
