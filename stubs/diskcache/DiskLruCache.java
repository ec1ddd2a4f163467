// Stand-in for Glide's disklrucache.DiskLruCache (library not served): the journaled LRU cache that diskcache.Editor (mode 0), Entry and JournalCleanupTask belong to.
package diskcache;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Values live in the Entry files under directory. The journal gets a line per change: the key
 * with its value lengths (Entry.joinLengths) when an entry stands, the key alone when it is gone.
 */
public final class DiskLruCache {
    public final File directory;
    public final int valueCount;
    public long maxSize;
    public long size;
    public Writer journalWriter;
    public final LinkedHashMap<String, Entry> lruEntries = new LinkedHashMap<>(0, 0.75f, true);
    public int redundantOpCount;

    public DiskLruCache(File directory, int valueCount, long maxSize) throws IOException {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
        directory.mkdirs();
        rebuildJournal();
    }

    /** Writes a journal holding one line per readable entry, in place of the old one. */
    public synchronized void rebuildJournal() throws IOException {
        if (journalWriter != null) {
            journalWriter.close();
        }
        File journal = new File(directory, "journal");
        File tmp = new File(directory, "journal.tmp");
        try (Writer writer = new BufferedWriter(new FileWriter(tmp))) {
            for (Entry entry : lruEntries.values()) {
                if (entry.readable) {
                    writer.write(entry.key + entry.joinLengths() + '\n');
                }
            }
        }
        if (!tmp.renameTo(journal)) {
            throw new IOException("cannot rename " + tmp);
        }
        journalWriter = new BufferedWriter(new FileWriter(journal, true));
    }

    private void record(String line) throws IOException {
        journalWriter.write(line + '\n');
        journalWriter.flush();
        redundantOpCount++;
    }

    /**
     * Ends the editor's edit: on success the written dirty files become the clean ones, else they
     * are deleted and an entry that was never readable is dropped.
     */
    public static void completeEdit(DiskLruCache cache, Editor editor, boolean success) throws IOException {
        synchronized (cache) {
            Entry entry = (Entry) editor.valueHolder;
            if (entry.currentEditor != editor) {
                throw new IllegalStateException();
            }
            for (int i = 0; i < cache.valueCount; i++) {
                File dirty = entry.dirtyFiles[i];
                if (success && dirty.exists()) {
                    File clean = entry.cleanFiles[i];
                    clean.delete();
                    dirty.renameTo(clean);
                    cache.size += clean.length() - entry.sizes[i];
                    entry.sizes[i] = clean.length();
                } else {
                    dirty.delete();
                }
            }
            entry.currentEditor = null;
            if (success || entry.readable) {
                entry.readable = true;
                cache.record(entry.key + entry.joinLengths());
            } else {
                cache.lruEntries.remove(entry.key);
                cache.record(entry.key);
            }
        }
    }

    /** True once the journal's redundant lines outnumber the entries. */
    public boolean journalRebuildRequired() {
        return redundantOpCount > lruEntries.size();
    }

    /** Evicts the least recently used entries that are not being edited until size fits maxSize. */
    public void trimToSize() throws IOException {
        for (Iterator<Entry> i = lruEntries.values().iterator(); size > maxSize && i.hasNext(); ) {
            Entry entry = i.next();
            if (entry.currentEditor == null) {
                for (int t = 0; t < valueCount; t++) {
                    entry.cleanFiles[t].delete();
                    size -= entry.sizes[t];
                }
                i.remove();
                record(entry.key);
            }
        }
    }
}
