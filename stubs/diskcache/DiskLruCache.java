// Stand-in for Glide's disklrucache.DiskLruCache (library not served): the journaled LRU cache that diskcache.Editor (mode 0), Entry and JournalCleanupTask belong to.
package diskcache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Values live in files "key.i" under directory. The file "journal" records every change: a header
 * (libcore.io.DiskLruCache, 1, appVersion, valueCount, blank line), then DIRTY when an edit starts,
 * CLEAN with the value lengths when it is committed, REMOVE when it is aborted or removed, READ
 * on each get. Least recently used entries are evicted once size passes maxSize.
 */
public final class DiskLruCache implements Closeable {
    public static final String MAGIC = "libcore.io.DiskLruCache";

    public final File directory;
    public final File journalFile;
    public final File journalFileTmp;
    public final File journalFileBackup;
    public final int appVersion;
    public final int valueCount;
    public long maxSize;
    public long size;
    public Writer journalWriter;
    public final LinkedHashMap<String, Entry> lruEntries = new LinkedHashMap<>(0, 0.75f, true);
    public int redundantOpCount;
    public final ThreadPoolExecutor executorService =
            new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        this.directory = directory;
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
        this.journalFile = new File(directory, "journal");
        this.journalFileTmp = new File(directory, "journal.tmp");
        this.journalFileBackup = new File(directory, "journal.bkp");
    }

    /** Opens the cache in directory, reading its journal (or the backup), else starting a new one. */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize <= 0 or valueCount <= 0");
        }
        File backup = new File(directory, "journal.bkp");
        if (backup.exists()) {
            File journal = new File(directory, "journal");
            if (journal.exists()) {
                backup.delete();
            } else {
                backup.renameTo(journal);
            }
        }
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        if (cache.journalFile.exists()) {
            try {
                cache.readJournal();
                cache.processJournal();
                return cache;
            } catch (IOException | RuntimeException e) {
                // A corrupt journal: start over with an empty cache.
                cache.delete();
            }
        }
        directory.mkdirs();
        cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        cache.rebuildJournal();
        return cache;
    }

    private void readJournal() throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(journalFile), StandardCharsets.US_ASCII))) {
            String[] header = {reader.readLine(), reader.readLine(), reader.readLine(), reader.readLine(), reader.readLine()};
            if (!MAGIC.equals(header[0]) || !"1".equals(header[1]) || !Integer.toString(appVersion).equals(header[2])
                    || !Integer.toString(valueCount).equals(header[3]) || !"".equals(header[4])) {
                throw new IOException("unexpected journal header: " + java.util.Arrays.toString(header));
            }
            int lineCount = 0;
            for (String line; (line = reader.readLine()) != null; lineCount++) {
                readJournalLine(line);
            }
            redundantOpCount = lineCount - lruEntries.size();
        }
        journalWriter = newWriter(journalFile, true);
    }

    private void readJournalLine(String line) throws IOException {
        int firstSpace = line.indexOf(' ');
        if (firstSpace == -1) {
            throw new IOException("unexpected journal line: " + line);
        }
        int secondSpace = line.indexOf(' ', firstSpace + 1);
        String op = line.substring(0, firstSpace);
        String key = secondSpace == -1 ? line.substring(firstSpace + 1) : line.substring(firstSpace + 1, secondSpace);
        if (secondSpace == -1 && op.equals("REMOVE")) {
            lruEntries.remove(key);
            return;
        }
        Entry entry = lruEntries.get(key);
        if (entry == null) {
            entry = new Entry(this, key);
            lruEntries.put(key, entry);
        }
        if (secondSpace != -1 && op.equals("CLEAN")) {
            String[] lengths = line.substring(secondSpace + 1).split(" ");
            if (lengths.length != valueCount) {
                throw new IOException("unexpected journal line: " + line);
            }
            entry.readable = true;
            entry.currentEditor = null;
            try {
                for (int i = 0; i < lengths.length; i++) {
                    entry.sizes[i] = Long.parseLong(lengths[i]);
                }
            } catch (NumberFormatException e) {
                throw new IOException("unexpected journal line: " + line);
            }
        } else if (secondSpace == -1 && op.equals("DIRTY")) {
            entry.currentEditor = new Editor(this, entry);
        } else if (!(secondSpace == -1 && op.equals("READ"))) {
            throw new IOException("unexpected journal line: " + line);
        }
    }

    /** Totals the clean entries; entries left mid-edit lose their files. */
    private void processJournal() {
        journalFileTmp.delete();
        for (java.util.Iterator<Entry> i = lruEntries.values().iterator(); i.hasNext(); ) {
            Entry entry = i.next();
            if (entry.currentEditor == null) {
                for (int t = 0; t < valueCount; t++) {
                    size += entry.sizes[t];
                }
            } else {
                entry.currentEditor = null;
                for (int t = 0; t < valueCount; t++) {
                    entry.cleanFiles[t].delete();
                    entry.dirtyFiles[t].delete();
                }
                i.remove();
            }
        }
    }

    /** Writes a journal holding only the current entries, keeping the old one as journal.bkp until the new one is in place. */
    public synchronized void rebuildJournal() throws IOException {
        if (journalWriter != null) {
            journalWriter.close();
        }
        try (Writer writer = newWriter(journalFileTmp, false)) {
            writer.write(MAGIC + "\n1\n" + appVersion + "\n" + valueCount + "\n\n");
            for (Entry entry : lruEntries.values()) {
                writer.write(entry.currentEditor != null ? "DIRTY " + entry.key + '\n' : "CLEAN " + entry.key + entry.joinLengths() + '\n');
            }
        }
        if (journalFile.exists()) {
            journalFileBackup.delete();
            journalFile.renameTo(journalFileBackup);
        }
        if (!journalFileTmp.renameTo(journalFile)) {
            throw new IOException("cannot rename " + journalFileTmp);
        }
        journalFileBackup.delete();
        journalWriter = newWriter(journalFile, true);
    }

    private static Writer newWriter(File file, boolean append) throws IOException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.US_ASCII));
    }

    /** The readable entry for key (its cleanFiles and sizes), or null; records a READ. */
    public synchronized Entry get(String key) throws IOException {
        checkNotClosed();
        Entry entry = lruEntries.get(key);
        if (entry == null || !entry.readable) {
            return null;
        }
        for (File file : entry.cleanFiles) {
            if (!file.exists()) {
                return null;
            }
        }
        redundantOpCount++;
        journalWriter.append("READ ").append(key).append('\n');
        if (journalRebuildRequired()) {
            executorService.submit(new JournalCleanupTask(this));
        }
        return entry;
    }

    /** An editor for key, or null while another edit of it is open; records DIRTY. */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        Entry entry = lruEntries.get(key);
        if (entry == null) {
            entry = new Entry(this, key);
            lruEntries.put(key, entry);
        } else if (entry.currentEditor != null) {
            return null;
        }
        Editor editor = new Editor(this, entry);
        entry.currentEditor = editor;
        journalWriter.append("DIRTY ").append(key).append('\n');
        journalWriter.flush();
        return editor;
    }

    /**
     * Ends the editor's edit. On success the dirty files become the clean ones and the entry is
     * recorded CLEAN with its lengths; a new entry must have written every value (else it is
     * aborted and IllegalStateException thrown) and a missing dirty file aborts the edit. On failure
     * the dirty files are deleted and a never-readable entry is recorded REMOVE.
     */
    public static void completeEdit(DiskLruCache cache, Editor editor, boolean success) throws IOException {
        synchronized (cache) {
            Entry entry = (Entry) editor.valueHolder;
            if (entry.currentEditor != editor) {
                throw new IllegalStateException();
            }
            if (success && !entry.readable) {
                for (int i = 0; i < cache.valueCount; i++) {
                    if (!((boolean[]) editor.readable)[i]) {
                        editor.abort();
                        throw new IllegalStateException("Newly created entry didn't create value for index " + i);
                    }
                    if (!entry.dirtyFiles[i].exists()) {
                        editor.abort();
                        return;
                    }
                }
            }
            for (int i = 0; i < cache.valueCount; i++) {
                File dirty = entry.dirtyFiles[i];
                if (success) {
                    if (dirty.exists()) {
                        File clean = entry.cleanFiles[i];
                        clean.delete();
                        dirty.renameTo(clean);
                        long newLength = clean.length();
                        cache.size = cache.size - entry.sizes[i] + newLength;
                        entry.sizes[i] = newLength;
                    }
                } else {
                    dirty.delete();
                }
            }
            cache.redundantOpCount++;
            entry.currentEditor = null;
            if (entry.readable || success) {
                entry.readable = true;
                cache.journalWriter.append("CLEAN ").append(entry.key).append(entry.joinLengths()).append('\n');
            } else {
                cache.lruEntries.remove(entry.key);
                cache.journalWriter.append("REMOVE ").append(entry.key).append('\n');
            }
            cache.journalWriter.flush();
            if (cache.size > cache.maxSize || cache.journalRebuildRequired()) {
                cache.executorService.submit(new JournalCleanupTask(cache));
            }
        }
    }

    /** True once at least 2000 journal lines are redundant and they outnumber the entries. */
    public boolean journalRebuildRequired() {
        return redundantOpCount >= 2000 && redundantOpCount >= lruEntries.size();
    }

    /** Removes a readable entry that is not being edited; records REMOVE. */
    public synchronized boolean remove(String key) throws IOException {
        checkNotClosed();
        Entry entry = lruEntries.get(key);
        if (entry == null || entry.currentEditor != null) {
            return false;
        }
        for (int i = 0; i < valueCount; i++) {
            File file = entry.cleanFiles[i];
            if (file.exists() && !file.delete()) {
                throw new IOException("failed to delete " + file);
            }
            size -= entry.sizes[i];
            entry.sizes[i] = 0;
        }
        redundantOpCount++;
        journalWriter.append("REMOVE ").append(key).append('\n');
        lruEntries.remove(key);
        if (journalRebuildRequired()) {
            executorService.submit(new JournalCleanupTask(this));
        }
        return true;
    }

    /** Evicts least recently used entries until size fits maxSize. */
    public void trimToSize() throws IOException {
        while (size > maxSize) {
            remove(lruEntries.keySet().iterator().next());
        }
    }

    private void checkNotClosed() {
        if (journalWriter == null) {
            throw new IllegalStateException("cache is closed");
        }
    }

    /** Aborts open edits, trims and closes the journal. */
    public synchronized void close() throws IOException {
        if (journalWriter == null) {
            return;
        }
        for (Entry entry : new ArrayList<>(lruEntries.values())) {
            if (entry.currentEditor != null) {
                entry.currentEditor.abort();
            }
        }
        trimToSize();
        journalWriter.close();
        journalWriter = null;
    }

    /** Closes the cache and deletes the files in its directory. */
    public void delete() throws IOException {
        close();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
