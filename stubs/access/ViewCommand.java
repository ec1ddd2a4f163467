// Stand-in for AndroidX core's AccessibilityViewCommand (library not served), under the readable name the code uses.
package access;

import android.view.View;

public interface ViewCommand {
    boolean slideOutView(View view);
}
