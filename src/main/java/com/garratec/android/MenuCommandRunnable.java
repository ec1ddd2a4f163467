/*
 * Holds a fixed control choice for later running: kind 0 passes CLOSE to the handler, and any
 * other kind passes NEXT.
 */
package com.garratec.android;

public final class MenuCommandRunnable implements Runnable {
    public final int kind; public final MenuActionHandler handler;

    public MenuCommandRunnable(MenuActionHandler handler, int kind) {
        this.kind = kind; this.handler = handler;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 ->
                    handler.accept(PlayerControlType.CLOSE);
            default -> handler.accept(PlayerControlType.NEXT);
        }
    }
}
