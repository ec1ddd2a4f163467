package com.garratec.android;

public final class SpeedChangeRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final float speed;

    public SpeedChangeRunnable(Object target, float speed, int kind) {
        this.kind = kind;
        this.target = target;
        this.speed = speed;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                PlaybackActivity activity = (PlaybackActivity) target;
                l1.c0_2 player = activity.player;
                if (player != null) {
                    c1.z0_2 current = player.E();
                    // Only the speed changes; current.b is carried over unchanged.
                    player.U(new c1.z0_2(speed, current.b));
                }
                // The sheet is dismissed even when there is no player.
                activity.dpConverter.dismissSheet();
                return;
            }
            default: {
                e2.z_2 holder = ((k1.u0_2) ((i1.a_2) target).o).d;
                c1.w_2 builder = holder.l.a();
                builder.a(speed);
                // holder.l is replaced, not mutated, and holder.c() runs only after the swap.
                holder.l = new c1.x_2(builder);
                holder.c();
                return;
            }
        }
    }
}
