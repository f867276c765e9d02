/*
 * Runnable given to Logger.captureTo that ends the log capture for the stored process id, then
 * closes the diagnostic file stream that collectDiagnostics left open.
 */
package com.jalnovia.android.push.connection;

import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.CloseUtils;

import java.io.FileOutputStream;

class DiagnosticSaveTask implements Runnable {
    final DiagnosticReporter reporter;
    final int pid;
    final FileOutputStream fos;

    DiagnosticSaveTask(DiagnosticReporter reporter, int pid, FileOutputStream fos) {
        super();
        this.reporter = reporter;
        this.pid = pid;
        this.fos = fos;
    }

    @Override
    public void run() {
        Logger.stopCapture(pid);
        CloseUtils.close(fos);
    }
}
