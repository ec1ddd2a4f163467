// Stand-in for a Media3 video frame renderer (library not served): only render.
package render;

public interface FrameRenderer {
    void render();
}
