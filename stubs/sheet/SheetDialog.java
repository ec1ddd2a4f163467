// Stand-in for Material's com.google.android.material.bottomsheet.BottomSheetDialog (library not served), under the readable name the code uses: only the members this app calls.
package sheet;

import android.app.Dialog;
import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class SheetDialog extends Dialog {
    public BottomSheetBehavior behavior;
    public FrameLayout container;
    public EdgeCallback edgeCallback;
    public SheetCallback sheetCallback;
    public boolean edgeToEdgeEnabled;

    public SheetDialog(Context context, int theme) {
        super(context, theme);
    }

    /** Creates the container and its behavior the first time they are needed. */
    public FrameLayout ensureContainerAndBehavior() {
        if (container == null) {
            container = new FrameLayout(getContext());
            behavior = new BottomSheetBehavior();
        }
        return container;
    }

    public BottomSheetBehavior getBehavior() {
        if (behavior == null) ensureContainerAndBehavior();
        return behavior;
    }
}
