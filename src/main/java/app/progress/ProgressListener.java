/*
 * Callbacks for a transfer's start, with its FtpResult, and its progress.
 */
package app.progress;

public interface ProgressListener {
    void onProgress(int progress, long totalBytes, long bytesRead);

    void onStart(FtpResult ftpResult);
}
