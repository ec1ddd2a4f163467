// Stand-in for ass-media's io.github.peerless2012.ass.media.type.AssRenderType (library not served).
package io.github.peerless2012.ass.media.type;

public enum AssRenderType {
    OVERLAY_OPEN_GL
}
