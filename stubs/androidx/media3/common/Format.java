// Stand-in for Media3's androidx.media3.common.Format (library not served): only the members this app calls.
package androidx.media3.common;

import java.util.Objects;

public final class Format {
    public static final int NO_VALUE = -1;
    public final String id;
    public final String label;
    public final String language;
    public final int selectionFlags;
    public final int roleFlags;
    public final String sampleMimeType;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int channelCount;

    /**
     * Fields are copied unchanged, while Media3's constructor also normalizes the language code.
     */
    private Format(Builder b) {
        id = b.id; label = b.label; language = b.language; selectionFlags = b.selectionFlags; roleFlags = b.roleFlags;
        sampleMimeType = b.sampleMimeType;
        width = b.width; height = b.height; frameRate = b.frameRate; channelCount = b.channelCount;
    }

    public Builder buildUpon() {
        Builder b = new Builder();
        b.id = id; b.label = label; b.language = language; b.selectionFlags = selectionFlags; b.roleFlags = roleFlags;
        b.sampleMimeType = sampleMimeType;
        b.width = width; b.height = height; b.frameRate = frameRate; b.channelCount = channelCount;
        return b;
    }

    /**
     * Frame rate is left out of the comparison, while Media3's equals compares it, so two formats
     * that differ only in frame rate are equal here.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Format)) return false;
        Format f = (Format) o;
        return Objects.equals(id, f.id) && Objects.equals(label, f.label) && Objects.equals(language, f.language)
                && selectionFlags == f.selectionFlags && roleFlags == f.roleFlags && Objects.equals(sampleMimeType, f.sampleMimeType)
                && width == f.width && height == f.height && channelCount == f.channelCount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, label, language, selectionFlags, roleFlags, sampleMimeType, width, height, channelCount);
    }

    /**
     * Much shorter than Media3's toString, which lists many more fields.
     */
    @Override
    public String toString() {
        return "Format(" + id + ", " + label + ", " + sampleMimeType + ", " + language + ", " + height + "p)";
    }

    public static final class Builder {
        private String id, label, language, sampleMimeType;
        private int selectionFlags, roleFlags, width = NO_VALUE, height = NO_VALUE;
        private int channelCount = NO_VALUE;
        private float frameRate = NO_VALUE;

        public Builder setId(String id) { this.id = id; return this; }
        public Builder setLabel(String label) { this.label = label; return this; }
        public Builder setLanguage(String language) { this.language = language; return this; }
        public Builder setSelectionFlags(int flags) { this.selectionFlags = flags; return this; }
        public Builder setRoleFlags(int flags) { this.roleFlags = flags; return this; }
        public Builder setSampleMimeType(String mime) { this.sampleMimeType = mime; return this; }
        public Builder setHeight(int height) { this.height = height; return this; }
        public Builder setFrameRate(float frameRate) { this.frameRate = frameRate; return this; }
        public Builder setChannelCount(int channelCount) { this.channelCount = channelCount; return this; }
        public Format build() { return new Format(this); }
    }
}
