/*
 * Runs one cleanup pass on a DiskLruCache under its lock. When a journal writer is open, it trims
 * the cache to size and, if a rebuild is required, rewrites the journal and resets the
 * redundant-operation count.
 */
package diskcache;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class JournalCleanupTask implements Callable {
    public final DiskLruCache editor;

    public JournalCleanupTask(DiskLruCache diskLruCache) {
        this.editor = diskLruCache;
    }

    public final Object call() throws IOException {
        synchronized (this.editor) {
            DiskLruCache diskLruCache = this.editor;
            // With a null writer nothing is done, and null is still returned.
            if (diskLruCache.journalWriter != null) {
                diskLruCache.trimToSize();
                if (this.editor.journalRebuildRequired()) {
                    this.editor.rebuildJournal();
                    this.editor.redundantOpCount = 0;
                }
            }
        }
        return null;
    }
}
