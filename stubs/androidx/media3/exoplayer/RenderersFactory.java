// Stand-in for Media3's androidx.media3.exoplayer.RenderersFactory (library not served): a marker, no renderers are built.
package androidx.media3.exoplayer;

public interface RenderersFactory {
}
