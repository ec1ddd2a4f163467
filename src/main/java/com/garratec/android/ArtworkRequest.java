/*
 * Checks an artwork URL against the loader's origin rule and reads optional berry_tv_w and
 * berry_tv_h target dimensions from it. The result is an immutable request whose URL has those two
 * parameters removed. cacheKey combines URL and size, so one image asked for at different sizes
 * gets separate keys.
 */
package com.garratec.android;

import java.io.IOException;

import okhttp3.HttpUrl;

public final class ArtworkRequest {
    public final int width;
    public final int height;
    public final String url;

    public ArtworkRequest(final String url, final int width, final int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    /**
     * Example: "…/images/a.png?berry_tv_w=320&berry_tv_h=180" gives width 320, height 180 and the
     * URL without both parameters. If neither parameter is present, the URL is kept unchanged with
     * size 0x0.
     */
    public static ArtworkRequest parse(final String url) throws IOException {
        if (!TvArtworkLoader.isAllowedArtworkUrl(url) || url.length() > 4096) {
            throw new IOException("Invalid artwork origin");
        }
        HttpUrl parsed;
        try {
            parsed = HttpUrl.get(url);
        } catch (final IllegalArgumentException e) {
            parsed = null;
        }
        if (parsed == null) {
            throw new IOException("Invalid artwork URL");
        }
        final String widthValue = parsed.queryParameter("berry_tv_w");
        final String heightValue = parsed.queryParameter("berry_tv_h");
        if (widthValue == null && heightValue == null) {
            return new ArtworkRequest(url, 0, 0);
        }
        // Both parameters must appear exactly once, each as 2 to 4 plain digits. The digit pattern
        // rules out signs and keeps parseInt from overflowing.
        if (widthValue == null
                || heightValue == null
                || !widthValue.matches("[0-9]{2,4}")
                || !heightValue.matches("[0-9]{2,4}")
                || parsed.queryParameterValues("berry_tv_w").size() != 1
                || parsed.queryParameterValues("berry_tv_h").size() != 1) {
            throw new IOException("Invalid artwork dimensions");
        }
        final int width = Integer.parseInt(widthValue);
        final int height = Integer.parseInt(heightValue);
        // Accepted range is 32..1280 wide by 32..720 high, so "0031" or "1281" fails here.
        if (width < 32 || width > 1280 || height < 32 || height > 720) {
            throw new IOException("Artwork dimensions exceed limit");
        }
        final HttpUrl.Builder outbound = parsed.newBuilder();
        outbound.removeAllQueryParameters("berry_tv_w");
        outbound.removeAllQueryParameters("berry_tv_h");
        return new ArtworkRequest(outbound.build().toString(), width, height);
    }

    public String cacheKey() {
        // The newline separates the URL from the size, for example "url\n320x180".
        return this.url + "\n" + this.width + "x" + this.height;
    }

    public ArtworkRequest(final int width, final int height, final String url) {
        this.width = width;
        this.height = height;
        this.url = url;
    }
}
