// Stand-in for Media3's DrmSession (library not served): only release.
package drm;

public interface DrmSessionHandle {
    void release(Object eventDispatcher);
}
