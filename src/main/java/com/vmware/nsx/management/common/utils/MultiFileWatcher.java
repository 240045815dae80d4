package com.vmware.nsx.management.common.utils;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is a singleton, use it to watch multiple files sharing
 * one file watcher thread per directory instead of creating one watcher for each file.
 *
 * 1) Create an object implementing the FileObserver interface, which provides
 *    the watched file through getFile() and gets notified through update().
 *
 * 2) startFileWatcher() starts the observation and calls
 *    observer.update() on any modify, create or delete event of the file.
 *
 * 3) stopFileWatcher() to stop the observer.
 */
public class MultiFileWatcher {

    /**
     * Observer which listens on file change
     */
    public interface FileObserver {
        /**
         * Called on the watcher thread while it holds this observer's monitor.
         */
        public File getFile();
        public void update(WatchEvent.Kind<?> event);
    }


    private static final Logger logger = Logger.getLogger(LogMessageId.SYSTEM);

    private static class SingletonHelper {
        /**
         * Initialized on the first instance() call. If construction throws, instance() returns
         * null from then on.
         */
        private static final MultiFileWatcher INSTANCE = getMultiFileWatcher();
        private static MultiFileWatcher getMultiFileWatcher() {
            try {
                return new MultiFileWatcher();
            } catch (Exception exception) {
                logger.warn("Unable to create MultiFileWatcher: {}", exception.getMessage());

                return null;
            }
        }
    }

    // map of directory to its watcher and observers, one watcher per directory
    private Map<String, Pair> observerMap = new ConcurrentHashMap<>();

    /**
     * Callers must handle a null result. All reads and writes of observerMap that must agree are
     * done inside synchronized (observerMap).
     */
    public static MultiFileWatcher instance() {
        return SingletonHelper.INSTANCE;
    }

    private MultiFileWatcher() {
    }

    /**
     * Start file watcher, notify the observer on any file change.
     */
    public void startFileWatcher(FileObserver observer) {

        // A file that does not exist yet is allowed, so its later creation is reported. A
        // directory path is refused.
        if (observer.getFile().exists() && !observer.getFile().isFile()) {
            logger.warn("Can't start watching {} as it's not a regular file.", observer.getFile().getAbsolutePath());
            return;
        }

        synchronized (observerMap) {
            logger.info("Start watching file {}", observer.getFile().getAbsolutePath());
            // The file path must have a parent component; a bare name like "x" yields a null
            // parent and fails here.
            Path dirPath = observer.getFile().toPath().getParent();
            String dir = dirPath.toString();

            Pair p = observerMap.get(dir);
            if (p != null) {
                // The set holds an observer once, so a repeated start is undone by one stop.
                p.observers.add(observer);
            } else {
                FileWatcher fileWatcher = new FileWatcher(dirPath);
                Set<FileObserver> observers = new HashSet<FileObserver>();
                observers.add(observer);
                observerMap.put(dir, new Pair(fileWatcher, observers));
                // Started only after the Pair is in the map, so the thread's first lookup finds
                // its observers.
                fileWatcher.start();
            }
        }
    }

    /**
     * Stop the file watcher
     */
    public void stopFileWatcher(FileObserver observer) {

        synchronized (observerMap) {
            logger.info("Stop watching file {}", observer.getFile().getAbsolutePath());
            Path dirPath = observer.getFile().toPath().getParent();
            String dir = dirPath.toString();

            // Unknown observers or directories are ignored.
            if (observerMap.containsKey(dir)) {
                Pair p = observerMap.get(dir);
                p.observers.remove(observer);
                // stop the thread
                if (p.observers.isEmpty()) {
                    // This sets the flag and interrupts take(), so the thread ends without waiting
                    // for the next event in that directory.
                    p.fileWatcher.stopThread();
                    observerMap.remove(dir);
                }
            }
        }
    }

    /**
     * Simple pair of file watcher and the observers of files in its directory
     */
    private class Pair {
        FileWatcher  fileWatcher;
        Set<FileObserver> observers;

        public Pair(FileWatcher fileWatcher, Set<FileObserver> observers){
            this.fileWatcher = fileWatcher;
            this.observers = observers;
        }
    }

    /**
     * Inner class extending Thread to watch on the directory.
     */
    private class FileWatcher extends Thread {
        private Path path;
        private AtomicBoolean stopFlag = new AtomicBoolean(false);

        public FileWatcher(Path path) {
            this.path = path;
        }

        public boolean isStopped() {
            return stopFlag.get();
        }

        public void stopThread() {
            stopFlag.set(true);
            interrupt();
        }

        /**
         * Process the event, check for the file and send update notification to the observers
         */
        @Override
        public void run() {
            // try-with-resources closes the WatchService when the loop ends or anything escapes
            // it.
            try (WatchService watcher = FileSystems.getDefault().newWatchService()) {

                // If the directory is missing, register throws; the outer catch logs it and the
                // thread ends.
                path.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_CREATE);
                while (!isStopped()) {
                    WatchKey key;
                    try {
                        key = watcher.take();
                    } catch (InterruptedException interrupted) {
                        logger.warn("Interrupted watching {}", path);
                        // An interrupt does not end the loop; only stopThread does.
                        continue;
                    }

                    if (key == null) {
                        logger.warn("Null event watching {}", path);
                        Thread.yield();
                        continue;
                    }

                    try {
                        for (WatchEvent<?> event : key.pollEvents()) {
                            WatchEvent.Kind<?> kind = event.kind();
                            WatchEvent<Path> ev = (WatchEvent<Path>) event;
                            Path file = ev.context();
                            Path filePath = path.resolve(file);
                            logger.debug("Watch event for {} for event {}", filePath, kind.name());

                            // OVERFLOW means events were lost. Observers are not notified of it.
                            if (kind == StandardWatchEventKinds.OVERFLOW) {
                                logger.info("Event overflow watching {}", path);
                                Thread.yield();
                                continue;
                            }

                            if (!(kind == StandardWatchEventKinds.ENTRY_MODIFY
                                    || kind == StandardWatchEventKinds.ENTRY_CREATE
                                    || kind == StandardWatchEventKinds.ENTRY_DELETE)) {
                                continue;
                            }
                            // Observers are collected under the map lock but notified outside it,
                            // so a slow update() never blocks start or stop.
                            ArrayList<FileObserver> observersToNotify = new ArrayList<FileObserver>();
                            synchronized (observerMap) {
                                // we have critical section coming for the file, so synchronize
                                Pair p = observerMap.get(path.toString());
                                // A newer watcher of the same directory notifies its own observers.
                                if (p != null && p.fileWatcher == this) {
                                    for (FileObserver observer : p.observers) {
                                        // Matching compares abstract pathnames, not file identity,
                                        // so the observer's File must resolve to the same path as
                                        // parent plus name.
                                        if (observer.getFile().equals(filePath.toFile())) {
                                            observersToNotify.add(observer);
                                        }
                                    }
                                }
                            }

                            for (FileObserver observer : observersToNotify) {
                                logger.debug("Send update for {} for event {} to observer", filePath.getFileName().toString(), kind.name());
                                // Throwable is caught so one failing observer does not end the
                                // thread for the whole directory.
                                synchronized (observer) {
                                    try {
                                        observer.update(kind);
                                    } catch (Throwable ex) {
                                        logger.warn(ex, "Observer.update() got an unexpected exception.");
                                    }
                                }
                            }
                        }
                    } finally {
                        // Reset must run even after an exception; without it the key is never
                        // queued again and the directory stops reporting. Once the key is invalid,
                        // no further events arrive for this directory.
                        boolean valid = key.reset();
                        if (!valid) {
                            logger.warn("Invalid watch key for {}", path);
                            // End this thread and drop its entry, so a later start watches anew.
                            stopThread();
                            synchronized (observerMap) {
                                observerMap.values().removeIf(p -> p.fileWatcher == this);
                            }
                        }
                        Thread.yield();
                    }
                }
            } catch (Throwable e) {
                logger.warn(e, "FileWatcher thread got an unexpected exception.");
            }
        }
    }
}
