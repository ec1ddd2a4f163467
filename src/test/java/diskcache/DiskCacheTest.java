/*
 * Builds disk cache entries and editors by hand and checks their file naming, abort behaviour,
 * commit and the journal cleanup task, writing real files into a temporary folder. The first test
 * fills a DiskLruCache's fields directly instead of reading a journal; the second uses a
 * DiskJournal and DiskEntry, commits and aborts through Okio sinks, and ends with the rotation
 * matrix helper on Editor.
 */
package diskcache;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import journal.*;
import okio.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** Entry, Editor (modes 0, 3 and 4) and the journal cleanup of the disk cache (plain JUnit). */
public class DiskCacheTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static void write(File file, int length) throws IOException {
        Files.write(file.toPath(), new byte[length]);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    @Test
    public void entryNamesEditorAbortAndJournalCleanup() throws Exception {
        File dir = folder.newFolder("cache");
        DiskLruCache cache = new DiskLruCache(dir, 2, 100);
        Entry entry = new Entry(cache, "abc");
        // Clean files are named key.index and dirty files key.index.tmp, so "abc" has abc.0,
        // abc.1, abc.0.tmp and abc.1.tmp.
        assertEquals(new File(dir, "abc.1"), entry.cleanFiles[1]);
        assertEquals(new File(dir, "abc.0.tmp"), entry.dirtyFiles[0]);
        write(entry.cleanFiles[0], 10);
        write(entry.cleanFiles[1], 5);
        entry.sizes[0] = 10;
        entry.sizes[1] = 5;
        entry.readable = true;
        // The cache size must equal the sum of the entry's sizes, 10 + 5 = 15, for the later trim
        // to evict the right amount.
        cache.size = 15;
        cache.lruEntries.put("abc", entry);
        // joinLengths puts a space before each size: sizes 10 and 5 give " 10 5".
        assertEquals(" 10 5", entry.joinLengths());

        // Aborting an edit of a readable entry keeps its clean files and drops the dirty one.
        Editor editor = new Editor(cache, entry);
        entry.currentEditor = editor;
        // For an entry that is already readable the editor keeps no written flags, so readable is
        // null.
        assertNull(editor.readable);
        write(editor.getFile(), 3);
        editor.abort();
        assertFalse(entry.dirtyFiles[0].exists());
        assertEquals(10, entry.cleanFiles[0].length());
        assertTrue(entry.readable);

        // Aborting the first edit of a new entry removes it.
        Entry fresh = new Entry(cache, "new");
        cache.lruEntries.put("new", fresh);
        Editor first = new Editor(cache, fresh);
        fresh.currentEditor = first;
        write(first.getFile(), 4);
        // For an entry that is not yet readable, readable is a boolean array; taking value 0's
        // dirty file flags index 0.
        assertTrue(((boolean[]) first.readable)[0]);
        first.abort();
        // An aborted first edit leaves the entry with nothing readable, so its key is removed from
        // lruEntries.
        assertFalse(cache.lruEntries.containsKey("new"));

        cache.maxSize = 12;
        cache.redundantOpCount = 3000;
        new JournalCleanupTask(cache).call();
        // With maxSize 12 below the size of 15, cleanup evicts "abc", bringing size to 0, and the
        // 3000 redundant operations trigger a journal rebuild that resets the count to 0.
        assertEquals(0, cache.size + cache.redundantOpCount);
        assertFalse(entry.cleanFiles[0].exists());

        cache.journalWriter.close();
        cache.journalWriter = null;
        cache.redundantOpCount = 3000;
        // With the journal writer closed and set to null, cleanup does nothing, so the redundant
        // count stays at 3000.
        new JournalCleanupTask(cache).call();
        assertEquals(3000, cache.redundantOpCount);
    }

    @Test
    public void journalEditorCommitAbortAndRotation() throws Exception {
        DiskJournal journal = new DiskJournal();
        // The entry's folder does not exist yet; the commit still has to produce the clean file.
        DiskEntry entry = new DiskEntry(new File(folder.getRoot(), "missing"), "ok");
        Editor editor = new Editor(journal, entry);
        entry.currentEditor = editor;
        try (BufferedSink sink = Okio.buffer(editor.newSink(0))) {
            sink.writeUtf8("hello");
        }
        assertTrue(((boolean[]) editor.readable)[0]);
        editor.commit();
        assertEquals("hello", read(entry.cleanFiles.get(0)));
        assertTrue(entry.readable);
        try {
            // A second commit on the same editor fails the check with an IllegalStateException
            // whose message is "Check failed."
            editor.commit();
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Check failed.", expected.getMessage());
        }

        // This editor is not the entry's currentEditor, so what it writes never reaches a dirty
        // file.
        Editor stale = new Editor(journal, entry);
        try (BufferedSink sink = Okio.buffer(stale.newSink(0))) {
            sink.writeUtf8("lost");
        }
        assertFalse(entry.dirtyFiles.get(0).exists());
        Editor aborting = new Editor(journal, entry);
        entry.currentEditor = aborting;
        try (BufferedSink sink = Okio.buffer(aborting.newSink(0))) {
            sink.writeUtf8("bye");
        }
        aborting.abort();
        // Aborting drops the dirty "bye" and leaves the committed "hello" in place.
        assertEquals("hello", read(entry.cleanFiles.get(0)));
        assertFalse(entry.dirtyFiles.get(0).exists());

        float[] matrix = new float[16];
        float[] source = new float[16];
        source[8] = 3;
        source[10] = 4;
        // Source entries 8 and 10 form the vector (3, 0, 4) of length 5, which normalizes to 0.6
        // and 0.8; the expected matrix is the rotation about the y axis built from these.
        Editor.setRotationMatrix(matrix, source);
        assertArrayEquals(new float[] {0.8f, 0, 0.6f, 0, 0, 1, 0, 0, -0.6f, 0, 0.8f, 0, 0, 0, 0, 1}, matrix, 1e-6f);
    }
}
