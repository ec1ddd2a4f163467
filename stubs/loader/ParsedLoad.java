// Stand-in for Media3's upstream.ParsingLoadable (library not served): a load whose parsed result and data source stay readable.
package loader;

import upstream.FormatInfo;

public class ParsedLoad implements LoadTask {
    /** The parsed object once the load completed. */
    public Object result;
    /** The data source the load read from (its URI and response headers). */
    public FormatInfo format;
    public long id;
    /** The DataSpec of the load. */
    public upstream.DataSpec type;
    public Object dataSource;
    public policy.ErrorPolicy parser;

    /** A load of dataSpec from dataSource; format starts with the spec's URI and no headers. The data type is not kept (nothing reads it). */
    public ParsedLoad(Object dataSource, upstream.DataSpec dataSpec, int type, policy.ErrorPolicy parser) {
        this.id = NEXT_ID.getAndIncrement();
        this.dataSource = dataSource;
        this.type = dataSpec;
        this.parser = parser;
        this.format = new FormatInfo();
        this.format.mediaType = dataSpec.uri;
        this.format.trackType = java.util.Collections.emptyMap();
    }

    private static final java.util.concurrent.atomic.AtomicLong NEXT_ID = new java.util.concurrent.atomic.AtomicLong();
}
