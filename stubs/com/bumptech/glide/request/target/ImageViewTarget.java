// Stand-in for Glide's com.bumptech.glide.request.target.ImageViewTarget (library not served): shows a loaded image in its view.
package com.bumptech.glide.request.target;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

public abstract class ImageViewTarget {
    public final ImageView view;
    public Transformation transformation;

    protected ImageViewTarget(ImageView view) {
        this.view = view;
    }

    public void onResourceReady(Bitmap resource) {
        // Crops through the view's scale type rather than the bitmap itself as Glide does, and any
        // other transformation does nothing here.
        if (transformation instanceof CenterCrop) view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setResource(resource);
    }

    protected abstract void setResource(Bitmap resource);
}
