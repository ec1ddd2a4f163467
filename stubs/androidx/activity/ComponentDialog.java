// Stand-in for AndroidX activity's ComponentDialog (library not served): only the members the bundled library pieces call.
package androidx.activity;

import android.app.Dialog;
import android.content.Context;

public class ComponentDialog extends Dialog {
    public ComponentDialog(Context context) {
        super(context);
    }

    /** The back dispatcher's fallback: the plain Dialog back handling (cancels a cancelable dialog). */
    public static void onBackPressedFallback(ComponentDialog dialog) {
        dialog.onBackPressed();
    }
}
