package com.garratec.android;

import android.content.Context;

import c1.l1_2;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Implements several callback interfaces. first and second are cast differently in each method,
 * and kind is read only by accept.
 */
public final class DelegatingCallback implements f1.j_2, f1.t_2, f1.s_2, f1.n0_2, u1.v_2, g2.s_2 {
    /**
     * Long.MIN_VALUE + 1, used as the "no time" marker.
     */
    private static final long TIME_UNSET = -9223372036854775807L;

    public final int kind;
    public final Object first;
    public final Object second;

    public DelegatingCallback(final Object first, final Object second, final int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void a(final Object listener) {
        final m1.a_2 source = (m1.a_2) this.first;
        final x1.z_2 load = (x1.z_2) this.second;
        final m1.i_2 target = (m1.i_2) (m1.c_2) listener;
        final x1.d0_2 periodId = source.d;
        // Without a period id nothing is recorded. Codes 0 and 2 share a slot, and other codes
        // leave target unchanged.
        if (periodId != null) {
            final c1.x_2 format = load.c;
            final int selection = load.d;
            final m1.h naming = target.c;
            final l1_2 timeline = source.b;
            final String id = naming.c(timeline, periodId);
            final a3.x_2 pending = new a3.x_2(format, selection, id, 7);
            switch (load.b) {
                case 0:
                case 2:
                    target.p = pending;
                    break;
                case 1:
                    target.q = pending;
                    break;
                case 3:
                    target.r = pending;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void accept(final Object t) {
        switch (kind) {
            case 1: {
                final d3.i_2 publisher = (d3.i_2) this.first;
                final AtomicLong pendingPositionBox = (AtomicLong) this.second;
                final d3.a_2 chunk = (d3.a_2) t;
                final d3.h cue = new d3.h(chunk.b, u5.f_2.m(chunk.a, chunk.c));
                publisher.c.add(cue);
                final long pendingPosition = chunk.d;
                if (pendingPosition != TIME_UNSET) {
                    // The first real position replaces the marker, and later ones can only raise
                    // it. The get and set are separate steps, not one atomic update.
                    pendingPositionBox.set(pendingPositionBox.get() == TIME_UNSET ? pendingPosition : Math.max(pendingPositionBox.get(), pendingPosition));
                }
                // The cue is always added to publisher.c, and is passed on immediately only when
                // publisher.l is unset or already reached.
                if (publisher.l == TIME_UNSET || pendingPosition >= publisher.l) {
                    publisher.a(cue);
                }
                break;
            }

            default: {
                final a3.x_2 pending = (a3.x_2) this.first;
                final x1.z_2 load = (x1.z_2) this.second;
                ((x1.j0_2) t).a(pending.o, (x1.d0_2) pending.p, load);
                break;
            }
        }
    }

    @Override
    public void d(final Object listener, final c1.v_2 flags) {
        final m1.f_2 owner = (m1.f_2) this.first;
        final c1.f1_2 player = (c1.f1_2) this.second;
        ((m1.i_2) (m1.c_2) listener).k(player, new m1.b_2(flags, owner.r));
    }

    @Override
    public g2.o_2[] e() {
        final x1.p_2 self = (x1.p_2) this.first;
        final c1.x_2 format = (c1.x_2) this.second;
        // Always returns a single-element array, with the branch chosen by whether self.c supports
        // the format.
        return new g2.o_2[] {self.c.supportsFormat(format) ? new d3.i_2(self.c.create(format), null) : new c3.a_2(format)};
    }

    @Override
    public int f(final Object codecInfo) {
        final Context context = (Context) this.first;
        final c1.x_2 format = (c1.x_2) this.second;
        final u1.p_2 self = (u1.p_2) codecInfo;
        final String selectedMimeType = self.b;
        // Returns 1 only if the codec MIME type matches either form of the format's type and both
        // capability checks pass. Otherwise it returns 0.
        if (!selectedMimeType.equals(format.p)
                && !selectedMimeType.equals(u1.w_2.c(format))) {
            return 0;
        }
        if (!self.c(context, format, false) || !self.d(format)) {
            return 0;
        }
        return 1;
    }

    @Override
    public void run() {
        final u1.s_2 self = (u1.s_2) this.first;
        final a6.l_2 source = (a6.l_2) this.second;
        self.R.set(self.q(source, self.L, 0));
    }
}
