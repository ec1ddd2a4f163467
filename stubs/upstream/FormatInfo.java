// Stand-in for Media3's upstream.StatsDataSource (library not served): what the last open of a load saw.
package upstream;

import java.util.List;
import java.util.Map;

public class FormatInfo {
    /** The response headers. */
    public Map<String, List<String>> trackType;
    /** The URI last opened. */
    public android.net.Uri mediaType;
    /** The bytes read. */
    public long flags;
}
