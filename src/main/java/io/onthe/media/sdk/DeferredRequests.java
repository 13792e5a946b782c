/*
 * Keeps a disk-backed queue of request strings so they can be sent later, stored in one file in
 * the app's files directory as entries each followed by '#'. All file work runs on one
 * single-thread executor, so load, append and rewrite tasks run one at a time in the order
 * submitted, and each also locks a shared static object. Until the first load finishes, new
 * entries wait in a temporary queue; the load then merges them into the in-memory queue and
 * appends them to the file. Callers take entries with getDefferedQuery and call update to schedule
 * a full rewrite of the file from the current queue.
 */
package io.onthe.media.sdk;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class DeferredRequests {

    private final String cachedFileName = "deferred_requests";
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    private final File cachedDir;

    /**
     * Holds entries added while loaded is false; drained into defferedQueries and the file once a
     * load completes.
     */
    private final Queue<String> tempDefferedQueries;
    private Queue<String> defferedQueries;
    private static final Object tasksSyncObject = new Object();
    /**
     * Read without the instance lock by isLoaded; set true by the load task and false by refresh.
     */
    private volatile boolean loaded;

    /**
     * Pending delayed rewrite from update, kept so a newer update can cancel it.
     */
    private ScheduledFuture saveStateFuture;

    private static DeferredRequests instance;

    /**
     * Lazily creates one shared instance; the context passed on later calls is not used.
     */
    public static DeferredRequests getInstance(Context context) {
        if (instance == null) {
            instance = new DeferredRequests(context);
        }
        return instance;
    }

    private DeferredRequests(Context context) {
        cachedDir = context.getFilesDir();
        tempDefferedQueries = new LinkedList<>();
        defferedQueries = new LinkedList<>();
        // Loading starts at once on the executor; entries added before it finishes go to the
        // temporary queue.
        executorService.submit(new LoadDeferredRequestsTask(new File(cachedDir, cachedFileName)));


    }

    private synchronized void addDefferedQueryToQueue(String query) {
        defferedQueries.add(query);
    }

    private synchronized void addTempDefferedQueryToQueue(String query) {
        tempDefferedQueries.add(query);
    }

    /**
     * Called by the load task under the instance lock. Temporary entries are appended to the
     * loaded queue and each is queued for an append to the file, since the file just read does not
     * yet contain them.
     */
    private synchronized void setLoadedDeferedQueries(Queue<String> defferedQueries) {
        this.defferedQueries = defferedQueries;
        if (!tempDefferedQueries.isEmpty()) {
            this.defferedQueries.addAll(tempDefferedQueries);
            while (!tempDefferedQueries.isEmpty()) {
                executorService.submit(
                        new AddDeferredRequestsTask(
                                tempDefferedQueries.poll(),
                                new File(cachedDir, cachedFileName)));
            }
        }
    }

    public synchronized void addDeferredRequests(String query) {
        if (!loaded) {
            addTempDefferedQueryToQueue(query);
        } else {
            // An add is dropped once the queue already holds more than 100, so it tops out at 101
            // (size 100 passes, size 101 is refused). Entries added before loading are not counted
            // here.
            if (defferedQueries.size() > 100) return;
            addDefferedQueryToQueue(query);
            // Memory is updated now; the file append follows on the executor after any earlier
            // tasks.
            executorService.submit(
                    new AddDeferredRequestsTask(
                            query,
                            new File(cachedDir, cachedFileName)));
        }
    }

    public synchronized int getDeferedRequestsSize() {
        return defferedQueries.size();
    }

    /**
     * Removes and returns the head, or null when empty; the file still holds the entry until
     * update triggers a rewrite.
     */
    public synchronized String getDefferedQuery() {
        return defferedQueries.poll();
    }

    /**
     * Clearing loaded routes new adds to the temporary queue until the reload replaces the
     * in-memory queue with the file contents.
     */
    public synchronized void refresh() {
        loaded = false;
        executorService.submit(new LoadDeferredRequestsTask(new File(cachedDir, cachedFileName)));
    }

    /**
     * A rewrite not yet started is cancelled and a new one is scheduled 5 seconds out with a copy
     * of the queue taken now, so several calls within 5 seconds produce one write of the latest
     * state.
     */
    public synchronized void update() {
        if (saveStateFuture != null && !saveStateFuture.isDone()) {
            saveStateFuture.cancel(false);
        }
        saveStateFuture = executorService.schedule(
                new SaveNewStatesTask(
                        new LinkedList<String>(defferedQueries),
                        new File(cachedDir, cachedFileName)
                ),
                5,
                TimeUnit.SECONDS
        );
    }

    public boolean isLoaded() {
        return loaded;
    }

    public class LoadDeferredRequestsTask implements Runnable {

        private final File cachedFile;

        public LoadDeferredRequestsTask(File cachedFile) {
            this.cachedFile = cachedFile;
        }


        @Override
        public void run() {
            // The file is read before taking the instance lock, so adds can continue during the
            // read.
            defferedQueries = readFile();
            synchronized (DeferredRequests.this) {
                setLoadedDeferedQueries(defferedQueries);
                // Set in the same locked block as the merge, so an add either lands in the
                // temporary queue before the merge or goes straight to the loaded queue after it.
                loaded = true;
            }
        }


        /**
         * Splits the file on '#': content "a#b#" yields [a, b], while "a#b" yields only [a], as
         * text after the last '#' is never added. A missing file gives an empty queue, and a read
         * error returns whatever was collected before it.
         */
        private synchronized Queue<String> readFile() {
            Queue<String> result;
            synchronized (tasksSyncObject) {
                result = new LinkedList<>();
                if (cachedFile.exists()) {
                    Reader reader = null;
                    try {
                        char[] buffer = new char[12010];
                        reader = new InputStreamReader(new FileInputStream(cachedFile), "UTF-8");
                        int read;
                        StringBuilder stringBuilder = new StringBuilder(0);
                        // Entries are separated by '#'
                        while ((read = reader.read(buffer)) != -1) {
                            for (int i = 0; i < read; i++) {
                                if (buffer[i] != '#') {
                                    stringBuilder.append(buffer[i]);
                                } else {
                                    result.add(stringBuilder.toString());
                                    stringBuilder.delete(0, stringBuilder.length());
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return result;
        }

    }

    /**
     * Appends one entry to the file; an entry that itself contains '#' reads back as several
     * entries.
     */
    public static class AddDeferredRequestsTask implements Runnable {

        private final String query;
        private final File cahchedFile;

        public AddDeferredRequestsTask(String query, File cahchedFile) {
            this.query = query;
            this.cahchedFile = cahchedFile;
        }

        @Override
        public void run() {
            wtireToFile(query);
        }

        private void wtireToFile(String query) {
            synchronized (tasksSyncObject) {
                Writer writer = null;
                try {
                    // Opened in append mode, so earlier entries stay; the '#' written after the
                    // entry is what lets readFile recognise it.
                    writer = new FileWriter(cahchedFile, true);
                    writer.write(query);
                    writer.write("#");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (writer != null) {
                        try {
                            writer.flush();
                            writer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole file with the given snapshot; an empty snapshot leaves an empty file.
     */
    public static class SaveNewStatesTask implements Runnable {

        private final Queue<String> queries;
        private final File cahchedFile;

        public SaveNewStatesTask(Queue<String> queries, File cahchedFile) {
            this.queries = queries;
            this.cahchedFile = cahchedFile;
        }

        @Override
        public void run() {
            saveState(queries);
        }

        private void saveState(Queue<String> queue) {
            synchronized (tasksSyncObject) {
                Writer writer = null;
                try {
                    // No append flag, so the file is truncated before the entries are written.
                    writer = new FileWriter(cahchedFile);
                    for (String str : queue) {
                        writer.write(str);
                        writer.write("#");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (writer != null) {
                        try {
                            writer.flush();
                            writer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
