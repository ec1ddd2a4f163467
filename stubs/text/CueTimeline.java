// Stand-in for Media3's text.Subtitle as CeaSubtitle uses it (library not served), under the readable name the code uses.
package text;

import java.util.List;

public interface CueTimeline {
    int getVersion();

    long checkZero(int index);

    int signOf(long timeUs);

    List listOrEmpty(long timeUs);
}
