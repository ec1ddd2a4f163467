// Stand-in for Media3's PositionHolder (library not served).
package container;

public class PositionHolder {
    public long position;
}
