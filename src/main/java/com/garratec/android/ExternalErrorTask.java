/*
 * Runnable for the error and exit paths of the external player, chosen by `kind`. Kind 0 shows an
 * "unavailable" dialog whose "Voltar" button finishes the activity through FinishOnClickListener
 * kind 0. Any other kind finishes the activity directly.
 */
package com.garratec.android;

public final class ExternalErrorTask implements Runnable {
    public final int kind;
    public final ExternalPlaybackActivity activity;

    public ExternalErrorTask(ExternalPlaybackActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                int state = ExternalPlaybackActivity.INITIAL_STATE;
                // A dialog needs a live activity window, so nothing is shown once the activity is
                // destroyed.
                if (!activity.isDestroyed()) {
                    android.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity).setTitle("Player externo indisponível");
                    dialogBuilder.setMessage("Não foi possível abrir este episódio. Tente novamente mais tarde.");
                    FinishOnClickListener finishOnClickListener = new FinishOnClickListener(activity, 0);
                    dialogBuilder.setPositiveButton("Voltar", finishOnClickListener);
                    dialogBuilder.create().show();
                }
                break;
            default:
                // The web player's back button uses this path.
                activity.finish();
                break;
        }
    }
}
