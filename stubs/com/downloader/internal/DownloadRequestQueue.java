// Stand-in for com.mindorks.android:prdownloader DownloadRequestQueue (not served).
package com.downloader.internal;

import com.downloader.request.DownloadRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The downloads waiting or running, and the worker threads they run on.
 */
public class DownloadRequestQueue {
    private static final DownloadRequestQueue INSTANCE = new DownloadRequestQueue();
    private final Set<DownloadRequest> requests = new HashSet<>();
    private final AtomicInteger sequence = new AtomicInteger();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static DownloadRequestQueue getInstance() {
        return INSTANCE;
    }

    /**
     * Runs task for request on a worker thread and returns the new download id.
     */
    public int addRequest(DownloadRequest request, Runnable task) {
        synchronized (requests) {
            requests.add(request);
        }
        executor.execute(task);
        return sequence.incrementAndGet();
    }

    public void finish(DownloadRequest request) {
        synchronized (requests) {
            requests.remove(request);
        }
    }

    public void cancelAll() {
        ArrayList<DownloadRequest> copy;
        synchronized (requests) {
            copy = new ArrayList<>(requests);
        }
        for (DownloadRequest request : copy) {
            request.cancel();
        }
    }
}
