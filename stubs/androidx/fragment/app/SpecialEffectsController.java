// Stand-in for AndroidX Fragment's SpecialEffectsController (library not served): only the members the bundled library pieces call.
package androidx.fragment.app;

public class SpecialEffectsController {
    public static class Operation {
        public boolean canceled;

        public void cancel() {
            canceled = true;
        }
    }
}
