// Stand-in for Glide's Options (library not served).
package load;

public class TranscodeOptions {
}
