// Stand-in for Media3's SphericalGLSurfaceView (library not served): its surface, texture and video-surface listeners.
package video;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.concurrent.CopyOnWriteArrayList;

public class SurfaceRenderer {
    public Surface surface;
    public SurfaceTexture surfaceTexture;
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
}
