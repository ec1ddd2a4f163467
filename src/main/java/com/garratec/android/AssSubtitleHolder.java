/*
 * Bundles the pieces that ASS subtitle rendering shares. These are an OpenGL overlay handler and
 * its parser factory, a two-thread executor, a lock and a counter field, and `close` tears them
 * down together. Closing sets the volatile flag first, then interrupts executor tasks. Only after
 * that does it release the handler, under the lock.
 */
package com.garratec.android;

import io.github.peerless2012.ass.media.AssHandler;
import io.github.peerless2012.ass.media.AssHandlerConfig;
import io.github.peerless2012.ass.media.parser.AssSubtitleParserFactory;
import io.github.peerless2012.ass.media.type.AssRenderType;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AssSubtitleHolder implements AutoCloseable {
    public final AssHandler assHandler = new AssHandler(AssRenderType.OVERLAY_OPEN_GL,
            new AssHandlerConfig(6000, 24, 1920 * 1080));
    public final AssSubtitleParserFactory parserFactory = new AssSubtitleParserFactory(assHandler);
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    public final Object lock = new Object();
    public volatile boolean closed;
    public int generation;

    @Override
    public void close() {
        closed = true;
        executor.shutdownNow();
        // Releasing inside the lock makes `release` wait for any code that holds the same lock, so
        // it never overlaps such a section.
        synchronized (lock) {
            assHandler.release();
        }
    }
}
