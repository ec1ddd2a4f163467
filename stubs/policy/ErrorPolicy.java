// Stand-in for Media3's ParsingLoadable.Parser (library not served; the steering manifest parser, selector 11): keeps its selector.
package policy;

public class ErrorPolicy {
    public final int kind;

    public ErrorPolicy(int kind) {
        this.kind = kind;
    }
}
