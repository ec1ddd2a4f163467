// Stand-in for AndroidX core's AccessibilityViewCommand (library not served).
package view;

import android.view.View;

public interface ClickCommand {
    boolean onClick(View view);
}
