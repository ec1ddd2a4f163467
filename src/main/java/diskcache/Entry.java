/*
 * Describes one cache key. For each of the cache's valueCount values it precomputes a clean file
 * and a temporary file in the cache directory and keeps a size slot, while currentEditor and
 * readable track the edit in progress and the entry's readable state.
 */
package diskcache;

import java.io.File;

public final class Entry {
    public final DiskLruCache journal;
    public final File[] cleanFiles;
    public final long[] sizes;
    public final File[] dirtyFiles;
    public final String key;
    public Editor currentEditor;
    public boolean readable;

    public Entry(DiskLruCache journal, String key) {
        this.journal = journal;
        this.key = key;
        int valueCount = journal.valueCount;
        File file = journal.directory;
        this.sizes = new long[valueCount];
        this.cleanFiles = new File[valueCount];
        this.dirtyFiles = new File[valueCount];
        StringBuilder sb = new StringBuilder(key);
        sb.append('.');
        int length = sb.length();
        // For key "abc" and two values this yields abc.0 and abc.0.tmp, then abc.1 and abc.1.tmp;
        // setLength restores the "abc." prefix on each turn.
        for (int i = 0; i < valueCount; i++) {
            sb.append(i);
            this.cleanFiles[i] = new File(file, sb.toString());
            sb.append(".tmp");
            this.dirtyFiles[i] = new File(file, sb.toString());
            sb.setLength(length);
        }
    }

    /**
     * Each size is preceded by one space, so sizes {12, 0} give " 12 0" and an empty array gives
     * an empty string.
     */
    public final String joinLengths() {
        StringBuilder sb = new StringBuilder();
        for (long size : this.sizes) {
            sb.append(' ');
            sb.append(size);
        }
        return sb.toString();
    }
}
