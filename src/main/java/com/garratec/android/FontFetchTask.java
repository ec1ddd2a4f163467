package com.garratec.android;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.ByteArrayOutputStream;

/**
 * Merged background task, chosen by kind. Kind 1 fetches one ASS font through the stream's data
 * source factory and hands it to the subtitle holder's handler, unless the holder was closed.
 */
public final class FontFetchTask implements Runnable {
    /** A font larger than this is dropped. */
    public static final int MAX_FONT_BYTES = 16 * 1024 * 1024;
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public FontFetchTask(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                AssSubtitleHolder holder = (AssSubtitleHolder) first;
                DataSource.Factory factory = (DataSource.Factory) second;
                String url = (String) third;
                if (holder.closed) {
                    return;
                }
                Uri uri = Uri.parse(url);
                byte[] font;
                DataSource dataSource = factory.createDataSource();
                try {
                    dataSource.open(new DataSpec(uri));
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                        if (holder.closed || Thread.currentThread().isInterrupted() || out.size() + read > MAX_FONT_BYTES) {
                            return;
                        }
                        out.write(buffer, 0, read);
                    }
                    font = out.toByteArray();
                } catch (Exception e) {
                    // A font that cannot be fetched is skipped; the subtitles fall back to other fonts.
                    return;
                } finally {
                    try {
                        dataSource.close();
                    } catch (Exception ignored) {
                    }
                }
                synchronized (holder.lock) {
                    if (!holder.closed) {
                        String name = uri.getLastPathSegment();
                        holder.assHandler.addFont(name == null ? url : name, font);
                    }
                }
                return;
            }
            default:
                return;
        }
    }
}
