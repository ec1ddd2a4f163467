// Stand-in for AndroidX lifecycle's Lifecycle (library not served): only the members the bundled library pieces use.
package androidx.lifecycle;

public abstract class Lifecycle {
    public enum Event { ON_PAUSE, ON_STOP }
}
