/*
 * Handles the server's answer to the crash dump upload started by
 * DiagnosticReporter.reportCrashDump.
 */
package com.jalnovia.android.push.connection;

import com.jalnovia.android.common.support.FileUtils;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.push.net.ResponseCallback;

import java.io.File;

import org.json.JSONObject;

class CrashReportCallback extends ResponseCallback {
    final DiagnosticReporter reporter;
    final File crashFile;
    final File repFile;

    CrashReportCallback(DiagnosticReporter reporter, File crashFile, File repFile) {
        super();
        this.reporter = reporter;
        this.crashFile = crashFile;
        this.repFile = repFile;
    }

    @Override
    public void onFailure(Throwable throwable) {
        Logger.warn(DiagnosticReporter.TAG, "Crash info report exception, %s", throwable.getMessage());
    }

    @Override
    public void onResponse(JSONObject result, int errorCode, String errorMessage) {
        if (errorCode == 0) {
            Logger.info(DiagnosticReporter.TAG, "Crash info report success");
        } else {
            Logger.warn(DiagnosticReporter.TAG, "Crash info report failed (code=%d,message=%s)", errorCode, errorMessage);
        }
        // Any server answer, success or error code, deletes the dump and creates the .rep marker,
        // so reportCrashDump skips it from then on.
        FileUtils.delete(this.crashFile);
        FileUtils.touch(repFile);
    }
}
