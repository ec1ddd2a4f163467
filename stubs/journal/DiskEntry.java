// Stand-in for OkHttp's internal DiskLruCache.Entry: two values, clean files "key.i" and dirty files "key.i.tmp".
package journal;

import diskcache.Editor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DiskEntry {
    public final String key;
    public final List<File> cleanFiles = new ArrayList<>();
    public final List<File> dirtyFiles = new ArrayList<>();
    public Editor currentEditor;
    public boolean readable;
    /** Set when an edit failed while the entry was being edited (OkHttp's zombie). */
    public boolean dirty;

    public DiskEntry(File directory, String key) {
        this.key = key;
        for (int i = 0; i < 2; i++) {
            cleanFiles.add(new File(directory, key + "." + i));
            dirtyFiles.add(new File(directory, key + "." + i + ".tmp"));
        }
    }
}
