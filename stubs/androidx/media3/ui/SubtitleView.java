// Stand-in for Media3's androidx.media3.ui.SubtitleView (library not served): a FrameLayout that keeps the style it is given.
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SubtitleView extends FrameLayout {
    public static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;
    private CaptionStyleCompat style = CaptionStyleCompat.DEFAULT;
    private float fractionalTextSize = DEFAULT_TEXT_SIZE_FRACTION;
    private boolean applyEmbeddedStyles = true;
    private boolean applyEmbeddedFontSizes = true;

    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These setters only store the value and draw nothing, unlike Media3's SubtitleView, which
     * applies them to the subtitles it renders.
     */
    public void setStyle(CaptionStyleCompat style) { this.style = style; }
    public CaptionStyleCompat getStyle() { return style; }
    public void setFractionalTextSize(float fraction) { this.fractionalTextSize = fraction; }
    public float getFractionalTextSize() { return fractionalTextSize; }
    public void setApplyEmbeddedStyles(boolean apply) { this.applyEmbeddedStyles = apply; }
    public boolean getApplyEmbeddedStyles() { return applyEmbeddedStyles; }
    public void setApplyEmbeddedFontSizes(boolean apply) { this.applyEmbeddedFontSizes = apply; }
}
