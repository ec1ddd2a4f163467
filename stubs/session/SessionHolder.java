// Stand-in for Media3's AudioRendererEventListener (library not served): a marker.
package session;

public interface SessionHolder {
}
