// Stand-in for AppCompat's AlertDialog.Builder under the readable name the app uses (library not served): the
// params it holds become a framework AlertDialog.
package dialog;

import android.app.AlertDialog;
import android.content.Context;

public final class DialogBuilder {
    public final Context context;
    public final DialogParams params = new DialogParams();

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public DialogBuilder setTitle(CharSequence title) {
        params.title = title;
        return this;
    }

    public AlertDialog create() {
        AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle(params.title).setMessage(params.message);
        if (params.positiveText != null) builder.setPositiveButton(params.positiveText, params.positiveListener);
        if (params.negativeText != null) builder.setNegativeButton(params.negativeText, params.negativeListener);
        return builder.create();
    }
}
