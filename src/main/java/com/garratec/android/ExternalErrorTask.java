package com.garratec.android;

/**
 * Kind 0 shows an error dialog whose only button closes the activity. Other kinds just finish the
 * activity.
 */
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
                // No dialog is shown once the activity is destroyed.
                if (!activity.isDestroyed()) {
                    f.h dialogBuilder = new f.h(activity).setTitle("Player externo indisponível");
                    f.d_2 dialogParams = dialogBuilder.a;
                    dialogParams.f = "Não foi possível abrir este episódio. Tente novamente mais tarde.";
                    FinishOnClickListener finishOnClickListener = new FinishOnClickListener(activity, 0);
                    dialogParams.g = "Voltar";
                    dialogParams.h = finishOnClickListener;
                    dialogBuilder.create().show();
                }
                break;
            default:
                activity.finish();
                break;
        }
    }
}
