// Stand-in for Glide's ResourceTranscoder (library not served).
package transcode;

import load.TranscodeOptions;
import resource.ResourceHolder;

public interface Transcoder {
    ResourceHolder transform(ResourceHolder toTranscode, TranscodeOptions options);
}
