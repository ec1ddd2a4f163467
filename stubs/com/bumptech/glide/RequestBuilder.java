// Stand-in for Glide's com.bumptech.glide.RequestBuilder (library not served): only the members this app calls.
// into(target) fetches the URL off the main thread, decodes it with BitmapFactory and hands the bitmap to the
// target on the main thread. A failed load leaves the view as it was.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.target.ImageViewTarget;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RequestBuilder implements Cloneable {
    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "glide-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    public final RequestManager requestManager;
    public final Class<?> transcodeClass;
    public String model;
    public boolean animate = true;
    public Transformation transformation;
    /** The scale-only transform asked for when no transformation is set: "centerCrop", "centerInside", "fitCenter". */
    public String optionalTransform;

    RequestBuilder(RequestManager requestManager, Class<?> transcodeClass) {
        this.requestManager = requestManager;
        this.transcodeClass = transcodeClass;
    }

    public RequestBuilder load(String url) {
        model = url;
        return this;
    }

    public RequestBuilder dontAnimate() {
        animate = false;
        return this;
    }

    public RequestBuilder transform(Transformation transformation) {
        this.transformation = transformation;
        return this;
    }

    public boolean isTransformationSet() {
        return transformation != null;
    }

    public RequestBuilder optionalCenterCrop() {
        optionalTransform = "centerCrop";
        return this;
    }

    public RequestBuilder optionalCenterInside() {
        optionalTransform = "centerInside";
        return this;
    }

    public RequestBuilder optionalFitCenter() {
        optionalTransform = "fitCenter";
        return this;
    }

    @Override
    public RequestBuilder clone() {
        try {
            return (RequestBuilder) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public <T extends ImageViewTarget> T into(T target) {
        String url = model;
        // The view remembers its latest request, so an older load finishing later does not replace it.
        target.view.setTag(url);
        target.transformation = transformation;
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try {
                    if (connection.getResponseCode() / 100 == 2) {
                        try (InputStream in = connection.getInputStream()) {
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
                // Load failed: the placeholder stays.
            }
            Bitmap result = bitmap;
            if (result != null) {
                main.post(() -> {
                    if (url != null && url.equals(target.view.getTag())) target.onResourceReady(result);
                });
            }
        });
        return target;
    }
}
