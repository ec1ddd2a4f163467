package com.garratec.android;

import android.content.DialogInterface;

public final class BottomSheetShowListener implements DialogInterface.OnShowListener {
    public final g5.k_2 sheet;

    public BottomSheetShowListener(g5.k_2 sheet) {
        this.sheet = sheet;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        g5.k_2 s = this.sheet;
        // s.e() runs first when s.s is still null, so that s.s.H(3) has an object to call.
        if (s.s == null)
            s.e();
        s.s.H(3);
    }
}
