// Stand-in for ass-media's AssSubtitleCanvasView (library not served): only the members the bundled library pieces call.
package io.github.peerless2012.ass.media.widget;

import android.content.Context;
import android.view.View;

public class AssSubtitleCanvasView extends View {
    public int postedRuns;

    public AssSubtitleCanvasView(Context context) {
        super(context);
    }

    /** The static body of a runnable the view posts to itself (its member is unidentified): counts the runs and redraws. */
    public static void a(AssSubtitleCanvasView view) {
        view.postedRuns++;
        view.invalidate();
    }
}
