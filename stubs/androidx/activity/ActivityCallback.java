// Stand-in for an AndroidX activity internal that a Kotlin (Object) -> Object lambda calls (library not served): counts the calls.
package androidx.activity;

public class ActivityCallback {
    public int invocations;

    public Object invokeCallback() {
        invocations++;
        return kotlin.Unit.INSTANCE;
    }
}
