// Stand-in for Media3's androidx.media3.common.Timeline (library not served): only the type the app uses.
package androidx.media3.common;

public abstract class Timeline {
}
