/*
 * An ImageView that shows an animated spinner drawable. It starts the animation when it is
 * attached to a window and stops it when it is detached.
 */
package com.garratec.android;

import com.garratec.tv.R;

public final class LoadingSpinnerView extends android.widget.ImageView {
    public LoadingSpinnerView(android.content.Context context) {
        super(context, null, 0);
        setImageResource(R.drawable.berry_spinner_animated);
        setContentDescription("Carregando");
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        android.graphics.drawable.Drawable d = getDrawable();
        // Only an Animatable drawable is started. Any other drawable is just shown still.
        if (d instanceof android.graphics.drawable.Animatable) {
            ((android.graphics.drawable.Animatable) d).start();
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // The animation is stopped before super runs, so it doesn't keep going off-screen.
        android.graphics.drawable.Drawable d = getDrawable();
        if (d instanceof android.graphics.drawable.Animatable) {
            ((android.graphics.drawable.Animatable) d).stop();
        }
        super.onDetachedFromWindow();
    }
}
