/*
 * For kind 0, cancels a FutureTask without interrupting a running thread; for any other kind,
 * closes a LimitedArtworkStream, which cancels its unfinished HTTP call.
 */
package com.garratec.android;

import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

public final class CancelOrCloseConsumer implements Consumer {
    public final int kind;

    public CancelOrCloseConsumer(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0:
                ((FutureTask<?>) value).cancel(false);
                break;
            default:
                ((LimitedArtworkStream) value).close();
                break;
        }
    }
}
