package diskcache;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import journal.*;
import okio.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** Job 21: Entry, Editor (modes 0, 3 and 4) and the journal cleanup of the disk cache (plain JUnit). */
public class DiskCacheTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    DiskLruCache cache;

    @After
    public void tearDown() {
        if (cache != null) cache.executorService.shutdownNow();
    }

    static void write(File file, int length) throws IOException {
        Files.write(file.toPath(), new byte[length]);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    @Test
    public void entryNamesEditorAbortAndJournalCleanup() throws Exception {
        File dir = folder.newFolder("cache");
        cache = DiskLruCache.open(dir, 1, 2, 100);
        Entry names = new Entry(cache, "abc");
        assertEquals(new File(dir, "abc.1"), names.cleanFiles[1]);
        assertEquals(new File(dir, "abc.0.tmp"), names.dirtyFiles[0]);
        assertEquals(" 0 0", names.joinLengths());

        Editor editor = cache.edit("k1");
        write(editor.getFile(), 10);
        Entry entry = (Entry) editor.valueHolder;
        write(entry.dirtyFiles[1], 5);
        ((boolean[]) editor.readable)[1] = true;
        DiskLruCache.completeEdit(cache, editor, true);
        assertEquals(15, cache.size);
        assertSame(entry, cache.get("k1"));
        assertTrue(read(cache.journalFile).contains("DIRTY k1\nCLEAN k1 10 5\n"));

        // Aborting an edit of a readable entry keeps its clean files and drops the dirty one.
        Editor second = cache.edit("k1");
        assertNull(second.readable);
        write(second.getFile(), 3);
        second.abort();
        assertFalse(entry.dirtyFiles[0].exists());
        assertEquals(10, entry.cleanFiles[0].length());
        assertTrue(entry.readable);

        // A new entry that misses a value is aborted and removed.
        Editor partial = cache.edit("k2");
        write(partial.getFile(), 4);
        try {
            DiskLruCache.completeEdit(cache, partial, true);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertTrue(read(cache.journalFile).endsWith("REMOVE k2\n"));
        assertFalse(new File(dir, "k2.0.tmp").exists());

        cache.maxSize = 12;
        cache.redundantOpCount = 3000;
        new JournalCleanupTask(cache).call();
        assertEquals(0, cache.size + cache.redundantOpCount);
        assertFalse(entry.cleanFiles[0].exists());
        assertEquals("libcore.io.DiskLruCache\n1\n1\n2\n\n", read(cache.journalFile));

        cache.close();
        cache.redundantOpCount = 3000;
        new JournalCleanupTask(cache).call();
        assertEquals(3000, cache.redundantOpCount);
    }

    @Test
    public void journalEditorCommitAbortAndRotation() throws Exception {
        DiskJournal journal = new DiskJournal();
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
            editor.commit();
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Check failed.", expected.getMessage());
        }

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
        assertEquals("hello", read(entry.cleanFiles.get(0)));
        assertFalse(entry.dirtyFiles.get(0).exists());

        float[] matrix = new float[16];
        float[] source = new float[16];
        source[8] = 3;
        source[10] = 4;
        Editor.setRotationMatrix(matrix, source);
        assertArrayEquals(new float[] {0.8f, 0, 0.6f, 0, 0, 1, 0, 0, -0.6f, 0, 0.8f, 0, 0, 0, 0, 1}, matrix, 1e-6f);
    }
}
