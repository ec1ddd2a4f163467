// Stand-in for Material's MaterialButton (library not served): only the members the bundled library pieces call.
package com.google.android.material.button;

import android.content.Context;
import android.widget.Button;

public class MaterialButton extends Button {
    public int postedRuns;

    public MaterialButton(Context context) {
        super(context);
    }

    /** The static body of a runnable the button posts to itself (its member is unidentified): counts the runs. */
    public static void a(MaterialButton button) {
        button.postedRuns++;
    }
}
