// Stand-in for Media3's PositionHolder (library not served): a type only.
package container;

public class PositionHolder {
}
