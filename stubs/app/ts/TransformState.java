// Stand-in for Media3's TimedValueQueue<float[]> (library not served).
package app.ts;

public class TransformState {
}
