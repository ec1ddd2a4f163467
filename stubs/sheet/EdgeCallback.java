// Stand-in for Material's BottomSheetDialog.EdgeToEdgeCallback (library not served): keeps the view, insets and window it was given.
package sheet;

import android.view.View;
import android.view.Window;

import compat.InsetsSnapshot;

public class EdgeCallback {
    public final View view;
    public final InsetsSnapshot insets;
    public Window window;

    public EdgeCallback(View view, InsetsSnapshot insets) {
        this.view = view;
        this.insets = insets;
    }

    public void attach(Window window) {
        this.window = window;
    }
}
