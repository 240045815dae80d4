/*
 * Checks that MultiFileWatcher reports create, modify and delete of a file only to the observer
 * registered for that file. Observers record events in a queue filled on the watcher's thread, and
 * the test thread waits on that queue. Both observers must be registered, and the watcher given
 * time to register the folder, before the file changes. Watching is stopped at the end.
 */
package com.vmware.nsx.management.common.utils;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultiFileWatcherTest {

    /**
     * A blocking queue hands events from the watcher's thread to the waiting test thread.
     */
    private static final class Observer implements MultiFileWatcher.FileObserver {
        private final File file;
        private final BlockingQueue<WatchEvent.Kind<?>> events = new LinkedBlockingQueue<>();

        Observer(File file) {
            this.file = file;
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public void update(WatchEvent.Kind<?> event) {
            events.add(event);
        }

        /**
         * Discards events of other kinds until the wanted one arrives. Ten seconds with no event
         * yields null and fails. For example, with CREATE then MODIFY queued, awaiting MODIFY
         * drops CREATE.
         */
        void await(WatchEvent.Kind<?> kind) throws InterruptedException {
            WatchEvent.Kind<?> event;
            do {
                event = events.poll(10, TimeUnit.SECONDS);
            } while (event != null && event != kind);
            assertTrue(event == kind, "no " + kind);
        }
    }

    @Test
    void notifiesTheFilesObserverOnCreateModifyDelete(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("watched.conf");
        Observer observer = new Observer(file.toFile());
        // This observer shares the folder, but its file is never touched.
        Observer other = new Observer(dir.resolve("other.conf").toFile());
        MultiFileWatcher watcher = MultiFileWatcher.instance();
        watcher.startFileWatcher(observer);
        watcher.startFileWatcher(other);
        Thread.sleep(1000); // the watcher thread registers the folder

        Files.writeString(file, "a");
        observer.await(ENTRY_CREATE);
        Files.writeString(file, "b");
        observer.await(ENTRY_MODIFY);
        Files.delete(file);
        observer.await(ENTRY_DELETE);
        // Changes in the same folder to another file must not reach this observer.
        assertTrue(other.events.isEmpty());

        // Both registrations are dropped so the watcher stops reporting this temporary folder.
        watcher.stopFileWatcher(observer);
        watcher.stopFileWatcher(other);
    }
}
