// Stand-in for Media3's AudioRendererEventListener.EventDispatcher (library not served): holds its listener.
package callback;

public class ResultHolder {
    public Object value;
}
