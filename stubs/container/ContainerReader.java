// Stand-in for a Media3 container extractor (library not served): its flags.
package container;

public class ContainerReader {
    public int flags;
}
