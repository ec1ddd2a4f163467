// Stand-in for Glide's com.bumptech.glide.request.target.DrawableImageViewTarget (library not served).
package com.bumptech.glide.request.target;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class DrawableImageViewTarget extends ImageViewTarget {
    public DrawableImageViewTarget(ImageView view) {
        super(view);
    }

    /**
     * Takes a Bitmap and wraps it in a BitmapDrawable, whereas Glide's target is handed a
     * Drawable.
     */
    @Override
    protected void setResource(Bitmap resource) {
        view.setImageDrawable(new BitmapDrawable(view.getResources(), resource));
    }
}
