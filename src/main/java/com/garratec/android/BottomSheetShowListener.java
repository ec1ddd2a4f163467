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
        // ensureContainerAndBehavior runs first while behavior is null, so setState(3) has an object.
        if (sheet.behavior == null)
            sheet.ensureContainerAndBehavior();
        sheet.behavior.setState(3);
    }
}
