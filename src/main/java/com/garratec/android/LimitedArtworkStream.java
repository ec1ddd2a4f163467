/*
 * Wraps an OkHttp response body and caps the bytes delivered at 8 MiB, closing the response on
 * end, error or overflow. Closing cancels the call unless the body was read to its end, then runs
 * the onClosed callback once.
 */
package com.garratec.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Limite vinculado aos bytes efetivamente entregues.
 */
public final class LimitedArtworkStream extends InputStream {
    public final Response response;
    public final Call call;
    public final InputStream source;
    public final Consumer onClosed;
    public final byte[] singleByte = new byte[1];
    public long remainingBytes = 8388608L;
    public volatile boolean closed, endOfStream;

    public LimitedArtworkStream(Response response, Call call,
                                Consumer onClosed) {
        this.response = response;
        this.call = call;
        this.source = response.body().byteStream();
        this.onClosed = onClosed;
    }

    @Override
    public final int read() throws IOException {
        // Reuses the one-byte buffer; the mask returns values 0 to 255.
        return read(singleByte, 0, 1) == -1 ? -1 : singleByte[0] & 0xff;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        if (offset < 0 || length < 0 || offset > buffer.length - length) throw new IndexOutOfBoundsException();
        if (length == 0) return 0;
        // After a normal end, reads keep returning -1 instead of failing as closed.
        if (endOfStream) return -1;
        if (closed) throw new IOException("Artwork stream closed");
        try {
            // Asks for one byte more than allowed so overflow is detected: with 10 bytes left, at
            // most 11 are read, and 11 returned throws.
            int read = source.read(buffer, offset, (int) Math.min(length, remainingBytes + 1));
            if (read == -1) {
                endOfStream = true;
                close();
                return -1;
            }
            if (read > remainingBytes) throw new IOException("Artwork exceeds size limit");
            remainingBytes -= read;
            return read;
        } catch (IOException error) {
            // Any read error closes the response and cancels the call before propagating.
            close();
            throw error;
        }
    }

    @Override
    public final synchronized void close() {
        if (closed) return;
        closed = true;
        // Only an unfinished download is cancelled.
        if (!endOfStream) call.cancel();
        try {
            response.close();
        } finally {
            // The callback runs even if closing the response throws.
            onClosed.accept(this);
        }
    }
}
