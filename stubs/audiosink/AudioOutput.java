// Stand-in for Media3's AudioOutput (library not served): only release.
package audiosink;

public interface AudioOutput {
    void release();
}
