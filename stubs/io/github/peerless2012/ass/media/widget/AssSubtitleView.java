// Stand-in for ass-media's AssSubtitleView (library not served): an empty overlay that keeps its handler.
package io.github.peerless2012.ass.media.widget;

import android.content.Context;
import android.widget.FrameLayout;
import io.github.peerless2012.ass.media.AssHandler;

public class AssSubtitleView extends FrameLayout {
    public final AssHandler assHandler;
    /** The last time handed to the view's internal (Long) -> Unit lambda. */
    public Long lastTime;

    /** The static body of the view's internal (Long) -> Unit lambda (its member is unidentified): keeps the time. */
    public static Object a(AssSubtitleView view, Long time) {
        view.lastTime = time;
        return kotlin.Unit.INSTANCE;
    }

    public AssSubtitleView(Context context, AssHandler assHandler) {
        super(context);
        this.assHandler = assHandler;
    }
}
