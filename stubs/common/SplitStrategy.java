// Stand-in for Guava's Splitter.Strategy (package-private in Guava): turns input into pieces.
package common;

import com.google.common.base.Splitter;

import java.util.Iterator;

public interface SplitStrategy {
    Iterator tokenize(Splitter splitter, CharSequence input);
}
