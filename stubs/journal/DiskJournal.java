// Stand-in for OkHttp's internal okhttp3.internal.cache.DiskLruCache (its edit members are Kotlin-internal): completes an edit on an entry.
package journal;

import diskcache.Editor;

import java.io.File;

public class DiskJournal {
    public boolean closed;

    /** Success moves each written dirty file over its clean file and makes the entry readable; otherwise the dirty files are deleted. */
    public synchronized void completeEdit(Editor editor, boolean success) {
        DiskEntry entry = (DiskEntry) editor.valueHolder;
        if (entry.currentEditor != editor) {
            throw new IllegalStateException("Check failed.");
        }
        boolean keep = success && !entry.dirty;
        for (int i = 0; i < entry.dirtyFiles.size(); i++) {
            File dirty = entry.dirtyFiles.get(i);
            if (keep && dirty.exists()) {
                File clean = entry.cleanFiles.get(i);
                clean.delete();
                dirty.renameTo(clean);
            } else {
                dirty.delete();
            }
        }
        entry.currentEditor = null;
        if (keep) {
            entry.readable = true;
        }
    }
}
