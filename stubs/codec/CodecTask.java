// Stand-in for an unidentified Media3 mediacodec class (shortened u1.s_2 in DelegatingCallback; library not served): a computation whose result is kept.
package codec;

import java.util.concurrent.atomic.AtomicReference;

public class CodecTask {
    public final AtomicReference<Object> result = new AtomicReference<>();
    public Object options;

    /** Works out the result for the source; here it hands the source back. */
    public Object compute(Object source, Object options, int flags) {
        return source;
    }
}
