// Stand-in for Media3's BackgroundThreadStateHandler (library not served): one value kept per thread, with each thread's handler.
package common;

public class ThreadStateHolder {
    public Object backgroundHandler;
    public Object foregroundHandler;
    public Object backgroundState;
    public Object foregroundState;
}
