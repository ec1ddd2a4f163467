// Stand-in for ass-media's io.github.peerless2012.ass.media.AssHandlerConfig (library not served): a data holder.
package io.github.peerless2012.ass.media;

public final class AssHandlerConfig {
    public final int glyphSize;
    public final int cacheSize;
    public final int maxRenderPixels;

    public AssHandlerConfig(int glyphSize, int cacheSize, int maxRenderPixels) {
        this.glyphSize = glyphSize;
        this.cacheSize = cacheSize;
        this.maxRenderPixels = maxRenderPixels;
    }
}
