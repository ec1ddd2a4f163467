// Stand-in for AndroidX lifecycle's LifecycleOwner (not served): a marker, no member is called.
package androidx.lifecycle;

public interface LifecycleOwner {
}
