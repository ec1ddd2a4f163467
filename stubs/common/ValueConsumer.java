// Stand-in for Media3's util.Consumer under the readable name the app uses (library not served).
package common;

public interface ValueConsumer {
    void accept(Object value);
}
