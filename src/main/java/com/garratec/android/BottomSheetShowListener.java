package com.garratec.android;

import android.content.DialogInterface;

import sheet.SheetDialog;

public final class BottomSheetShowListener implements DialogInterface.OnShowListener {
    public final SheetDialog sheet;

    public BottomSheetShowListener(SheetDialog sheet) {
        this.sheet = sheet;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        SheetDialog s = this.sheet;
        // s.e() runs first when s.s is still null, so that s.s.H(3) has an object to call.
        if (s.behavior == null)
            s.ensureContainerAndBehavior();
        s.behavior.setState(3);
    }
}
