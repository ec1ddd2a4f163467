// Stand-in for ass-media's AssRenderersFactory (library not served): wraps the renderers factory it is given.
package io.github.peerless2012.ass.media.factory;

import androidx.media3.exoplayer.RenderersFactory;
import io.github.peerless2012.ass.media.AssHandler;

public class AssRenderersFactory implements RenderersFactory {
    public final AssHandler assHandler;
    public final RenderersFactory delegate;

    public AssRenderersFactory(AssHandler assHandler, RenderersFactory delegate) {
        this.assHandler = assHandler;
        this.delegate = delegate;
    }
}
