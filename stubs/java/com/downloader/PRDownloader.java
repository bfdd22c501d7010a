// Replacement for the PRDownloader library (not served by any registry): small HttpURLConnection downloader.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads into {@code <dir>/<file>.temp} on a background thread and renames it to
 * {@code <dir>/<file>} when complete. Pause keeps the temp file; resume continues it with an
 * HTTP Range request. All listener calls are posted to the main looper.
 */
public final class PRDownloader {
    private static final int CHUNK = 8192;
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<Integer, Task> TASKS = new ConcurrentHashMap<Integer, Task>();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "PRDownloader");
            thread.setDaemon(true);
            return thread;
        }
    });

    private PRDownloader() {
    }

    /**
     * Returns the request itself, ready for start. PRDownloader's download() instead returns a
     * builder, and its build() gives the request.
     */
    public static DownloadRequest download(String url, String dirPath, String fileName) {
        return new DownloadRequest(url, dirPath, fileName);
    }

    /** RUNNING or PAUSED for a live download; UNKNOWN once it is completed, failed, cancelled or never started. */
    public static Status getStatus(int downloadId) {
        Task task = TASKS.get(downloadId);
        return task == null ? Status.UNKNOWN : task.status;
    }

    public static void pause(int downloadId) {
        Task task = TASKS.get(downloadId);
        if (task == null) {
            return;
        }
        synchronized (task) {
            if (task.status == Status.RUNNING) {
                task.status = Status.PAUSED;
                task.run++;
            }
        }
    }

    public static void resume(int downloadId) {
        Task task = TASKS.get(downloadId);
        if (task == null) {
            return;
        }
        int run;
        synchronized (task) {
            if (task.status != Status.PAUSED) {
                return;
            }
            task.status = Status.RUNNING;
            run = ++task.run;
        }
        submit(task, run, true);
    }

    public static void cancel(int downloadId) {
        Task task = TASKS.get(downloadId);
        if (task == null) {
            return;
        }
        synchronized (task) {
            if (!TASKS.remove(downloadId, task)) {
                return; // completed or failed meanwhile
            }
            task.status = Status.UNKNOWN;
            task.run++;
            task.cancelled = true;
        }
        task.tempFile.delete();
        final OnCancelListener listener = task.cancelListener;
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onCancel();
                }
            });
        }
    }

    static int start(DownloadRequest request, OnDownloadListener listener) {
        // Ids here come from a counter, so repeating the same url, folder and file name gets a new
        // id. PRDownloader instead derives the id from those three values.
        Task task = new Task(NEXT_ID.getAndIncrement(), request, listener);
        TASKS.put(task.id, task);
        submit(task, task.run, false);
        return task.id;
    }

    private static void submit(final Task task, final int run, final boolean resuming) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // One worker at a time per task: a resumed worker waits for the paused one to let go of the file.
                synchronized (task.fileLock) {
                    try {
                        download(task, run, resuming);
                    } catch (Exception e) {
                        fail(task, run, e.getMessage() != null ? e.getMessage() : e.toString());
                    } finally {
                        if (task.cancelled) {
                            task.tempFile.delete();
                        }
                    }
                }
            }
        });
    }

    private static boolean isActive(Task task, int run) {
        return task.status == Status.RUNNING && task.run == run;
    }

    private static void download(Task task, int run, boolean resuming) throws IOException {
        if (!isActive(task, run)) {
            return;
        }
        task.dir.mkdirs();
        long offset = resuming ? task.tempFile.length() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            if (code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            long length = connection.getContentLengthLong();
            long total;
            if (code == 206) {
                total = rangeTotal(connection.getHeaderField("Content-Range"), offset, length);
            } else {
                offset = 0; // the server ignored the range: start over
                total = length;
            }
            long written = offset;
            long lastStep = Long.MIN_VALUE;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(task.tempFile, offset > 0);
            try {
                byte[] buffer = new byte[CHUNK];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (!isActive(task, run)) {
                        return; // paused or cancelled: keep what was written so far
                    }
                    out.write(buffer, 0, n);
                    written += n;
                    long step = total > 0 ? written * 100 / total : written >> 20;
                    if (step != lastStep) {
                        lastStep = step;
                        postProgress(task, written, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (total >= 0 && written != total) {
                throw new IOException("Incomplete download: " + written + " of " + total + " bytes");
            }
            complete(task, run);
        } finally {
            connection.disconnect();
        }
    }

    /** Total size from "Content-Range: bytes a-b/total", or -1 if unknown. */
    private static long rangeTotal(String contentRange, long offset, long length) {
        if (contentRange != null) {
            int slash = contentRange.lastIndexOf('/');
            if (slash >= 0) {
                try {
                    return Long.parseLong(contentRange.substring(slash + 1).trim());
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return length >= 0 ? offset + length : -1;
    }

    private static void complete(Task task, int run) throws IOException {
        synchronized (task) {
            if (!isActive(task, run)) {
                return;
            }
            Files.move(task.tempFile.toPath(), task.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            task.status = Status.UNKNOWN;
            TASKS.remove(task.id, task);
        }
        final OnDownloadListener listener = task.downloadListener;
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadComplete();
                }
            });
        }
    }

    private static void fail(Task task, int run, final String message) {
        synchronized (task) {
            if (!isActive(task, run)) {
                return;
            }
            task.status = Status.UNKNOWN;
            TASKS.remove(task.id, task);
        }
        final OnDownloadListener listener = task.downloadListener;
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new Error(message));
                }
            });
        }
    }

    private static void postProgress(Task task, final long current, final long total) {
        final OnProgressListener listener = task.progressListener;
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(new Progress(current, total));
                }
            });
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class Task {
        final int id;
        final String url;
        final File dir;
        final File file;
        final File tempFile;
        final OnProgressListener progressListener;
        final OnDownloadListener downloadListener;
        final OnCancelListener cancelListener;
        final Object fileLock = new Object();
        volatile Status status = Status.RUNNING;
        volatile int run;
        volatile boolean cancelled;

        Task(int id, DownloadRequest request, OnDownloadListener listener) {
            this.id = id;
            this.url = request.url;
            this.dir = new File(request.dirPath);
            this.file = new File(dir, request.fileName);
            this.tempFile = new File(dir, request.fileName + ".temp");
            this.progressListener = request.onProgressListener;
            this.downloadListener = listener;
            this.cancelListener = request.onCancelListener;
        }
    }
}
