// Stand-in for Guava's Splitter.SplittingIterator (package-private in Guava): the pieces the splitter gives for the input.
package common;

import com.google.common.base.Splitter;

import java.util.Iterator;

public class SplitIterator implements Iterator<String> {
    private final Iterator<String> pieces;
    public final SplitStrategy strategy;
    public int offset;

    public SplitIterator(SplitStrategy strategy, Splitter splitter, CharSequence input, int offset) {
        this.strategy = strategy;
        this.offset = offset;
        this.pieces = splitter.split(input.subSequence(offset, input.length())).iterator();
    }

    @Override
    public boolean hasNext() {
        return pieces.hasNext();
    }

    @Override
    public String next() {
        return pieces.next();
    }
}
