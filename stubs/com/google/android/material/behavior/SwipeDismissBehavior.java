// Stand-in for Material's SwipeDismissBehavior (library not served): only the members the bundled library pieces call.
package com.google.android.material.behavior;

import android.view.View;

public class SwipeDismissBehavior {
    /** 0 = start to end, 1 = end to start, 2 = any. */
    public int swipeDirection = 2;

    public boolean canSwipeDismissView(View view) {
        return true;
    }
}
