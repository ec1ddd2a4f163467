/*
 * Holds one of five unrelated roles picked by mode, and reuses the three Object fields and the
 * written flag differently in each role. Modes 0 and 4 edit a cache entry. Mode 0 writes the
 * entry's temporary file through getFile and ends with abort. Mode 4 writes through newSink and
 * ends with commit or abort, both taken under the journal's lock, and the written flag makes any
 * second finish throw. Mode 2 keeps an application context, a handler and a NoisyAudioReceiver,
 * and detachFromHandler works from the written flag. Mode 1 pairs a handle and a listener with a
 * ConnectivityCallback, and mode 3 carries two 16-float arrays and a TransformState.
 */
package diskcache;

import android.content.Context;
import android.opengl.Matrix;
import android.os.Looper;

import app.task.DispatchTask;

import support.ReleaseHandle;

import app.ts.TransformState;

import com.bumptech.glide.manager.ConnectivityCallback;
import com.bumptech.glide.manager.ConnectivityListener;

import system.NoisyAudioReceiver;

import util.HandlerWrapper;
import util.PlaybackControlsView;

import journal.DiskEntry;
import journal.DiskJournal;
import journal.FaultHidingSink;
import journal.FaultListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import player.ComponentListener;

import okio.Okio;
import okio.Sink;

import kotlin.jvm.internal.Intrinsics;

public final class Editor {
    /**
     * Per-mode slot: a boolean array flagging which values the edit wrote (modes 0 and 4, null
     * when the entry was already readable), a 16-float array (mode 3), the release handle (mode 1)
     * or the NoisyAudioReceiver (mode 2).
     */
    public final Object readable;
    /**
     * Per-mode slot: the DiskLruCache or DiskJournal whose lock guards the edit (modes 0 and 4), a
     * handler (mode 2), a ConnectivityCallback (mode 1) or a TransformState (mode 3).
     */
    public final Object owner;
    /**
     * In mode 4 this is set once commit or abort has run, and any later commit, abort or newSink
     * call throws. In mode 2, detachFromHandler acts only while it is true.
     */
    public boolean written;
    /**
     * Per-mode slot: the Entry (mode 0) or DiskEntry (mode 4) being edited, the application
     * context (mode 2), the connectivity listener (mode 1) or a second 16-float array (mode 3).
     */
    public final Object valueHolder;
    public final int mode;

    public Editor() {
        this.mode = 3;
        this.readable = new float[16];
        this.valueHolder = new float[16];
        this.owner = new TransformState();
    }

    /**
     * Elements 8 and 10 are the x and z entries of the source's third column in android.opengl's
     * column-major layout. For source[8] = 3 and source[10] = 4 the length is 5, so matrix[0] and
     * matrix[10] get 0.8, matrix[2] gets 0.6 and matrix[8] gets -0.6. If both are zero, every
     * division gives NaN.
     */
    public static void setRotationMatrix(float[] matrix, float[] source) {
        // Builds a rotation about the y axis from the source's x and z components.
        Matrix.setIdentityM(matrix, 0);
        float z = source[10];
        float x = source[8];
        float sqrt = (float) Math.sqrt((double) ((z * z) + (x * x)));
        matrix[0] = source[10] / sqrt;
        matrix[2] = source[8] / sqrt;
        matrix[8] = (-source[8]) / sqrt;
        matrix[10] = matrix[0];
    }

    /**
     * Mode 0 hands the failed edit to DiskLruCache.completeEdit. Every other mode is treated as a
     * journal edit, where an editor that no longer owns its entry is only marked finished and the
     * journal is left alone.
     */
    public final void abort() throws IOException {
        switch (this.mode) {
            case 0:
                DiskLruCache.completeEdit((DiskLruCache) this.owner, this, false);
                return;
            default:
                DiskJournal diskJournal = (DiskJournal) this.owner;
                synchronized (diskJournal) {
                    if (!this.written) {
                        if (Intrinsics.areEqual(((DiskEntry) this.valueHolder).currentEditor, this)) {
                            diskJournal.completeEdit(this, false);
                        }
                        this.written = true;
                    } else {
                        throw new IllegalStateException("Check failed.");
                    }
                }
                return;
        }
    }

    /**
     * Finishes a journal edit as successful under the journal's lock, but only while this editor
     * still owns the entry. Either way written is set, so a second commit or abort throws.
     */
    public final void commit() {
        DiskJournal diskJournal = (DiskJournal) this.owner;
        synchronized (diskJournal) {
            if (!this.written) {
                if (Intrinsics.areEqual(((DiskEntry) this.valueHolder).currentEditor, this)) {
                    diskJournal.completeEdit(this, true);
                }
                this.written = true;
            } else {
                throw new IllegalStateException("Check failed.");
            }
        }
    }

    /**
     * Takes no lock of its own. While this editor still owns the entry, a closed journal ends the
     * edit as failed at once, and an open one only marks the entry dirty.
     */
    public final void markDirty() {
        DiskEntry diskEntry = (DiskEntry) this.valueHolder;
        if (Intrinsics.areEqual(diskEntry.currentEditor, this)) {
            DiskJournal diskJournal = (DiskJournal) this.owner;
            if (diskJournal.closed) {
                diskJournal.completeEdit(this, false);
            } else {
                diskEntry.dirty = true;
            }
        }
    }

    /**
     * Mode 0 only: throws if another editor has taken the entry. Both branches create the cache
     * directory and return the temporary file for value 0. A never-published entry also gets value
     * 0 flagged as written, which relies on the flag array the constructor made.
     */
    public final File getFile() {
        synchronized ((DiskLruCache) this.owner) {
            Entry entry = (Entry) this.valueHolder;
            if (entry.currentEditor != this) {
                throw new IllegalStateException();
            } else if (!entry.readable) {
                ((boolean[]) this.readable)[0] = true;
                File file = entry.dirtyFiles[0];
                ((DiskLruCache) this.owner).directory.mkdirs();
                return file;
            } else {
                File file2 = entry.dirtyFiles[0];
                ((DiskLruCache) this.owner).directory.mkdirs();
                return file2;
            }
        }
    }

    /**
     * Opens value index for writing and truncates its temporary file. An editor that no longer
     * owns the entry gets a blackhole sink that discards everything written to it.
     */
    public final Sink newSink(int index) {
        DiskJournal diskJournal = (DiskJournal) this.owner;
        Sink blackholeSink;
        synchronized (diskJournal) {
            if (this.written) {
                throw new IllegalStateException("Check failed.");
            }
            DiskEntry diskEntry = (DiskEntry) this.valueHolder;
            if (Intrinsics.areEqual(diskEntry.currentEditor, this)) {
                if (!diskEntry.readable) {
                    boolean[] flags = (boolean[]) this.readable;
                    Intrinsics.checkNotNull(flags);
                    // Index must be 0 or 1 here, because the mode 4 constructor sizes this array
                    // to two.
                    flags[index] = true;
                }
                File file = (File) diskEntry.dirtyFiles.get(index);
                Sink outputStreamSink;
                try {
                    Intrinsics.checkNotNullParameter(file, "file");
                    try {
                        FileOutputStream stream = new FileOutputStream(file, false);
                        outputStreamSink = Okio.sink(stream);
                    } catch (FileNotFoundException e) {
                        // The parent directory may be missing; create it and retry once.
                        file.getParentFile().mkdirs();
                        FileOutputStream stream = new FileOutputStream(file, false);
                        outputStreamSink = Okio.sink(stream);
                    }
                } catch (FileNotFoundException e) {
                    // If the retry also fails, the caller still gets a sink, but everything
                    // written to it is discarded.
                    return Okio.blackhole();
                }
                // The file sink is wrapped in a FaultHidingSink whose FaultListener is built from
                // this journal and this editor.
                return new FaultHidingSink(outputStreamSink, new FaultListener(diskJournal, this));
            }
            blackholeSink = Okio.blackhole();
        }
        return blackholeSink;
    }

    /**
     * Mode 2: the handler on looper becomes owner, and a second handler on looper2 goes to the
     * NoisyAudioReceiver together with this editor and the listener.
     */
    public Editor(Context context, Looper looper, Looper looper2, ComponentListener listener, PlaybackControlsView playbackControls) {
        this.mode = 2;
        this.valueHolder = context.getApplicationContext();
        this.owner = playbackControls.createHandler(looper, null);
        this.readable = new NoisyAudioReceiver(this, playbackControls.createHandler(looper2, null), listener);
    }

    public Editor(ReleaseHandle handle, ConnectivityListener callback) {
        this.mode = 1;
        this.owner = new ConnectivityCallback(this);
        this.readable = handle;
        this.valueHolder = callback;
    }

    public Editor(DiskLruCache cache, Entry entry) {
        this.mode = 0;
        this.owner = cache;
        this.valueHolder = entry;
        // A flag array sized to the cache's valueCount exists only for entries that are not yet
        // readable; readable entries get null.
        this.readable = entry.readable ? null : new boolean[cache.valueCount];
    }

    public Editor(DiskJournal journal, DiskEntry entry) {
        this.mode = 4;
        this.owner = journal;
        this.valueHolder = entry;
        this.readable = entry.readable ? null : new boolean[2];
    }

    /**
     * Mode 2 only: does nothing unless written is set. Otherwise it posts a DispatchTask of kind 5
     * carrying this editor and clears the flag, so repeated calls post once until the flag is set
     * again.
     */
    public final void detachFromHandler() {
        HandlerWrapper handlerWrapper = (HandlerWrapper) this.owner;
        if (!this.written) {
            return;
        }
        handlerWrapper.post(new DispatchTask(5, this));
        this.written = false;
    }
}
