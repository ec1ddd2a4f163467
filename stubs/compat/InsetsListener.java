// Stand-in for AndroidX core's OnApplyWindowInsetsListener (library not served), under the readable name the code uses.
package compat;

import android.view.View;

public interface InsetsListener {
    InsetsSnapshot applyInsets(View view, InsetsSnapshot insets);
}
