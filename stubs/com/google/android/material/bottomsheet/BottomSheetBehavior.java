// Stand-in for Material's com.google.android.material.bottomsheet.BottomSheetBehavior (library not served): only the members this app calls.
package com.google.android.material.bottomsheet;

public class BottomSheetBehavior {
    public static final int STATE_COLLAPSED = 4;

    public int state = STATE_COLLAPSED;
    /** The registered BottomSheetCallbacks, in order. */
    public final java.util.ArrayList callbacks = new java.util.ArrayList();

    public void removeBottomSheetCallback(Object callback) {
        callbacks.remove(callback);
    }

    public int maxHeight = -1;
    public boolean shouldRemoveExpandedCorners = true;

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setShouldRemoveExpandedCorners(boolean shouldRemoveExpandedCorners) {
        this.shouldRemoveExpandedCorners = shouldRemoveExpandedCorners;
    }

    /**
     * Only stores the value; Material also moves the sheet, notifies callbacks and rejects
     * transient states.
     */
    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
