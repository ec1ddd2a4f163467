// Stand-in for OkHttp's internal detach lambda: on a write error the editor is detached under the journal's lock.
package journal;

import diskcache.Editor;

import java.io.IOException;

public class FaultListener {
    public final DiskJournal journal;
    public final Editor editor;

    public FaultListener(DiskJournal journal, Editor editor) {
        this.journal = journal;
        this.editor = editor;
    }

    public void onException(IOException e) {
        synchronized (journal) {
            editor.markDirty();
        }
    }
}
