package a3;

import android.view.View;
import android.view.WindowInsets;

/**
 * Window-insets policies chosen by kind. Kind 7 is the playback root: a full-bleed black frame
 * that takes no padding and consumes the system bars' insets.
 */
public final class s_2 implements View.OnApplyWindowInsetsListener {
    public final int kind;

    public s_2(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        switch (kind) {
            case 7:
                view.setPadding(0, 0, 0, 0);
                return insets.consumeSystemWindowInsets();
            default:
                return view.onApplyWindowInsets(insets);
        }
    }
}
