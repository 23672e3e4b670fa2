/*
 * Downloads files from a host one queued URL suffix at a time on a background task, and tells a
 * list adapter to redraw as files arrive. download() checks the shared pending set, then either
 * starts a new DownloadTask or adds the suffix to the running task's queue. The task reads each
 * suffix's save path from savePaths under a lock on that map, prefixes the host read in
 * onPreExecute, and streams the response to disk. Progress and completion call notifyDataChanged;
 * on finish, any suffixes still queued are passed back through download().
 */
package app.download;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;

import app.core.ExecutorTask;
import app.core.Logger2;
import app.util.FileUtils;
import kr.co.solrerio.android.solrerio.web.WebUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class FileDownloader {
    /**
     * Shared by every downloader. URLs land here when they fail or lack a save path, and download()
     * then refuses them. Nothing here removes them.
     */
    private static final Set pendingUrls = new HashSet();
    /**
     * Only one of the two adapters is set, by whichever constructor was used; notifyDataChanged
     * prefers this one when both are non-null.
     */
    private BaseAdapter adapter;
    private BaseExpandableListAdapter expandableAdapter;
    /**
     * The running task, or null when none; cleared on finish or cancel so the next download()
     * creates a new one.
     */
    DownloadTask task;

    public class DownloadTask extends ExecutorTask<Object, Object, Object> {
        private String baseUrl;
        /**
         * Maps each queued suffix to its save path, and also serves as the lock guarding urlQueue
         * so both change together.
         */
        private final HashMap savePaths;
        /**
         * Suffixes in download order; index 0 is taken next, and enqueue moves a repeated suffix
         * there.
         */
        private ArrayList urlQueue;

        private DownloadTask() {
            this.urlQueue = new ArrayList();
            this.savePaths = new HashMap();
        }

        // Installs a TLS socket factory backed by the platform's default trust managers
        private void installTrustManager() {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                TrustManager[] certs = factory.getTrustManagers();
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, certs, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Takes the head of urlQueue under the lock but downloads outside it, so enqueue and
         * dequeue are not blocked by network I/O; runs until the queue empties or the task is
         * cancelled.
         */
        protected Void runDownloads(Void... params) {
            while (!isCancelled() && this.urlQueue.size() > 0) {
                String url = null;
                String savePath = null;
                boolean error = false;
                synchronized (this.savePaths) {
                    Logger2.debugWithTag("OK_web", "size:" + this.urlQueue.size());
                    // Checked again inside the lock because dequeue may have emptied the queue
                    // since the loop test.
                    if (this.urlQueue.size() > 0) {
                        url = (String) this.urlQueue.get(0);
                        if (url.length() > 0) {
                            savePath = (String) this.savePaths.get(url);
                        }
                    }
                }
                if (url == null) {
                    continue;
                }
                // A suffix with no save path, such as an empty one, is marked pending so later
                // download() calls reject it.
                if (savePath == null) {
                    synchronized (FileDownloader.pendingUrls) {
                        FileDownloader.pendingUrls.add(url);
                    }
                    continue;
                }
                File in = new File(savePath);
                // Callers ask only for a file that did not decode, so an existing target is deleted
                // and downloaded again.
                if (in.exists()) {
                    FileUtils.INSTANCE.deleteTree(savePath);
                }
                try {
                    String reqUrl = this.baseUrl + url;
                    Logger2.debugWithTag("OK_web", "reqUrl:" + reqUrl);
                    // Runs before each connection; it replaces the process-wide default socket
                    // factory used by every HttpsURLConnection opened afterwards.
                    installTrustManager();
                    URL reqUrlReq = new URL(reqUrl);
                    // The cast throws for a non-HTTPS URL, and the catch below then records it as
                    // an error.
                    URLConnection httpConn = (HttpsURLConnection) reqUrlReq.openConnection();
                    // Each read may wait at most 2000 ms; a stalled stream throws and counts as a
                    // failure.
                    httpConn.setReadTimeout(2000);
                    httpConn.setDoInput(true);
                    httpConn.connect();
                    // Try-with-resources closes both streams even when a read or write throws.
                    try (InputStream in2 = httpConn.getInputStream();
                         FileOutputStream out = new FileOutputStream(savePath)) {
                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int bufferLength = in2.read(buffer);
                            if (bufferLength == -1) {
                                break;
                            }
                            out.write(buffer, 0, bufferLength);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error = true;
                }
                // Sent as strings, e.g. {"false", url} on success; handleProgress turns element 0
                // back into a boolean with Boolean.parseBoolean.
                publishProgress(new String[]{String.valueOf(error), url});
                if (error) {
                    synchronized (FileDownloader.pendingUrls) {
                        FileDownloader.pendingUrls.add(url);
                    }
                }
                // Removed whether or not it succeeded, so a failed suffix is not retried by this
                // task.
                synchronized (this.savePaths) {
                    this.urlQueue.remove(url);
                    this.savePaths.remove(url);
                }
                try {
                    // Pauses 100 ms between files; an interrupt is only logged, and the loop goes
                    // on to its cancel check.
                    Thread.sleep(100L);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runDownloads((Void[]) params);
        }

        /**
         * Clearing task before the loop lets each download() call create a fresh DownloadTask for
         * suffixes still in this queue.
         */
        protected void finishTask(Void result) {
            FileDownloader.this.notifyDataChanged();
            FileDownloader.this.task = null;
            synchronized (this.savePaths) {
                for (Object url : this.urlQueue) {
                    FileDownloader.this.download((String) url, (String) this.savePaths.get(url));
                }
            }
        }

        /**
         * Expects exactly {errorFlag, url}; empty values are logged but not rejected, and only a
         * successful download refreshes the adapter.
         */
        protected void handleProgress(String... values) {
            if (values == null || values.length != 2) {
                return;
            }
            String isError = values[0];
            if (TextUtils.isEmpty(isError)) {
                Logger2.warn("values[0] empty");
            }
            String url = values[1];
            if (TextUtils.isEmpty(url)) {
                Logger2.warn("values[1] empty");
            }
            if (!Boolean.parseBoolean(isError)) {
                FileDownloader.this.notifyDataChanged();
            }
        }

        /**
         * A suffix already queued keeps its first save path and is moved to the front so it
         * downloads next; a new one goes to the back.
         */
        protected void enqueue(String url, String savePath) {
            synchronized (this.savePaths) {
                String oldPath = (String) this.savePaths.get(url);
                if (oldPath != null) {
                    this.urlQueue.remove(url);
                    this.urlQueue.add(0, url);
                } else {
                    this.urlQueue.add(url);
                    this.savePaths.put(url, savePath);
                }
            }
        }

        /**
         * Drops a suffix that has not started; one already downloading still finishes and is
         * removed afterwards by runDownloads.
         */
        protected void dequeue(String urlSuffix) {
            if (TextUtils.isEmpty(urlSuffix)) {
                Logger2.warn("urlSuffix empty");
                return;
            }
            synchronized (this.savePaths) {
                this.urlQueue.remove(urlSuffix);
                this.savePaths.remove(urlSuffix);
            }
        }

        @Override
        protected void onCancelled() {
            FileDownloader.this.notifyDataChanged();
            FileDownloader.this.task = null;
        }

        @Override
        protected void onPostExecute(Object result) {
            finishTask((Void) result);
        }

        @Override
        protected void onPreExecute() {
            // The host is read here, before runDownloads prefixes it to every suffix.
            this.baseUrl = WebUrls.getSslHost();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            handleProgress((String[]) values);
        }
    }

    /**
     * runDownloads checks isCancelled only between files, so the current file may still finish;
     * task is cleared at once regardless.
     */
    public void cancelDownload() {
        DownloadTask downloadTask = this.task;
        if (downloadTask != null) {
            downloadTask.cancel(true);
            this.task = null;
        }
    }

    /**
     * Both arguments must be non-empty, and a suffix that failed earlier is refused. A finished
     * task is replaced rather than reused; otherwise the suffix joins the running task's queue.
     */
    public void download(String suffix, String path) {
        if (TextUtils.isEmpty(suffix)) {
            Logger2.warn("url empty");
            return;
        }
        if (TextUtils.isEmpty(path)) {
            Logger2.warn("savePath empty");
            return;
        }
        synchronized (pendingUrls) {
            if (pendingUrls.contains(suffix)) {
                Logger2.warn("pending item:" + suffix);
                return;
            }
        }
        if (this.task == null || this.task.getStatus() == AsyncTask.Status.FINISHED) {
            this.task = new DownloadTask();
            this.task.enqueue(suffix, path);
            this.task.executeTask(new Void[0]);
            return;
        }
        this.task.enqueue(suffix, path);
    }

    /**
     * Does nothing when built with the no-argument constructor.
     */
    public void notifyDataChanged() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        } else if (this.expandableAdapter != null) {
            this.expandableAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Has no effect when no task is running.
     */
    public void removeUrl(String suffix) {
        DownloadTask downloadTask = this.task;
        if (downloadTask != null) {
            downloadTask.dequeue(suffix);
        }
    }

    public FileDownloader(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public FileDownloader(BaseExpandableListAdapter adapter) {
        this.expandableAdapter = adapter;
    }

    public FileDownloader() {
    }
}
