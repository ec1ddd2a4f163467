// Stand-in for Media3's upstream.ParsingLoadable (library not served): a load whose parsed result and data source stay readable.
package loader;

import upstream.FormatInfo;

public class ParsedLoad implements LoadTask {
    /** The parsed object once the load completed. */
    public Object result;
    /** The data source the load read from (its URI and response headers). */
    public FormatInfo source;
    public long id;
    public upstream.DataSpec dataSpec;
    public int type;
    public Object dataSource;
    public policy.ErrorPolicy parser;

    /** A load of dataSpec from dataSource; the source starts with the spec's URI and no headers. */
    public ParsedLoad(Object dataSource, upstream.DataSpec dataSpec, int type, policy.ErrorPolicy parser) {
        this.id = NEXT_ID.getAndIncrement();
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
        this.type = type;
        this.parser = parser;
        this.source = new FormatInfo();
        this.source.mediaType = dataSpec.uri;
        this.source.responseHeaders = java.util.Collections.emptyMap();
    }

    private static final java.util.concurrent.atomic.AtomicLong NEXT_ID = new java.util.concurrent.atomic.AtomicLong();
}
