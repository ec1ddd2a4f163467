// Stand-in for Media3's androidx.media3.common.TrackSelectionParameters (library not served): only the members this app calls.
package androidx.media3.common;

import android.content.Context;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT = new Builder().build();

    public final int maxVideoWidth;
    public final int maxVideoHeight;
    public final int maxVideoBitrate;
    public final ImmutableList<String> preferredAudioLanguages;
    public final ImmutableList<String> preferredTextLanguages;
    public final int preferredTextRoleFlags;
    public final boolean selectUndeterminedTextLanguage;
    public final boolean forceHighestSupportedBitrate;
    public final ImmutableMap<TrackGroup, TrackSelectionOverride> overrides;
    public final ImmutableSet<Integer> disabledTrackTypes;

    protected TrackSelectionParameters(Builder b) {
        maxVideoWidth = b.maxVideoWidth;
        maxVideoHeight = b.maxVideoHeight;
        maxVideoBitrate = b.maxVideoBitrate;
        preferredAudioLanguages = b.preferredAudioLanguages;
        preferredTextLanguages = b.preferredTextLanguages;
        preferredTextRoleFlags = b.preferredTextRoleFlags;
        selectUndeterminedTextLanguage = b.selectUndeterminedTextLanguage;
        forceHighestSupportedBitrate = b.forceHighestSupportedBitrate;
        overrides = ImmutableMap.copyOf(b.overrides);
        disabledTrackTypes = ImmutableSet.copyOf(b.disabledTrackTypes);
    }

    public static TrackSelectionParameters getDefaults(Context context) {
        return DEFAULT;
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    public static class Builder {
        private int maxVideoWidth = Integer.MAX_VALUE;
        private int maxVideoHeight = Integer.MAX_VALUE;
        private int maxVideoBitrate = Integer.MAX_VALUE;
        private ImmutableList<String> preferredAudioLanguages = ImmutableList.of();
        private ImmutableList<String> preferredTextLanguages = ImmutableList.of();
        private int preferredTextRoleFlags;
        private boolean selectUndeterminedTextLanguage;
        private boolean forceHighestSupportedBitrate;
        private HashMap<TrackGroup, TrackSelectionOverride> overrides = new LinkedHashMap<>();
        private HashSet<Integer> disabledTrackTypes = new HashSet<>();

        public Builder() {}

        public Builder(Context context) {}

        protected Builder(TrackSelectionParameters p) {
            maxVideoWidth = p.maxVideoWidth;
            maxVideoHeight = p.maxVideoHeight;
            maxVideoBitrate = p.maxVideoBitrate;
            preferredAudioLanguages = p.preferredAudioLanguages;
            preferredTextLanguages = p.preferredTextLanguages;
            preferredTextRoleFlags = p.preferredTextRoleFlags;
            selectUndeterminedTextLanguage = p.selectUndeterminedTextLanguage;
            forceHighestSupportedBitrate = p.forceHighestSupportedBitrate;
            overrides = new LinkedHashMap<>(p.overrides);
            disabledTrackTypes = new HashSet<>(p.disabledTrackTypes);
        }

        private static ImmutableList<String> languages(String... langs) {
            ImmutableList.Builder<String> b = ImmutableList.builder();
            for (String l : langs) if (l != null) b.add(l);
            return b.build();
        }

        public Builder setMaxVideoSize(int maxVideoWidth, int maxVideoHeight) {
            this.maxVideoWidth = maxVideoWidth;
            this.maxVideoHeight = maxVideoHeight;
            return this;
        }

        public Builder setMaxVideoSizeSd() { return setMaxVideoSize(1279, 719); }
        public Builder clearVideoSizeConstraints() { return setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE); }
        public Builder setMaxVideoBitrate(int maxVideoBitrate) { this.maxVideoBitrate = maxVideoBitrate; return this; }
        public Builder setPreferredAudioLanguage(String language) { return setPreferredAudioLanguages(language); }
        public Builder setPreferredAudioLanguages(String... languages) { preferredAudioLanguages = languages(languages); return this; }
        public Builder setPreferredTextLanguage(String language) { return setPreferredTextLanguages(language); }
        public Builder setPreferredTextLanguages(String... languages) { preferredTextLanguages = languages(languages); return this; }
        public Builder setPreferredTextRoleFlags(int flags) { preferredTextRoleFlags = flags; return this; }
        public Builder setSelectUndeterminedTextLanguage(boolean b) { selectUndeterminedTextLanguage = b; return this; }
        public Builder setForceHighestSupportedBitrate(boolean b) { forceHighestSupportedBitrate = b; return this; }

        public Builder addOverride(TrackSelectionOverride override) {
            overrides.put(override.mediaTrackGroup, override);
            return this;
        }

        public Builder setOverrideForType(TrackSelectionOverride override) {
            clearOverridesOfType(override.getType());
            overrides.put(override.mediaTrackGroup, override);
            return this;
        }

        public Builder clearOverride(TrackGroup group) {
            overrides.remove(group);
            return this;
        }

        public Builder clearOverridesOfType(int trackType) {
            overrides.values().removeIf(o -> o.getType() == trackType);
            return this;
        }

        public Builder clearOverrides() {
            overrides.clear();
            return this;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType); else disabledTrackTypes.remove(trackType);
            return this;
        }

        public Builder setDisabledTrackTypes(Set<Integer> types) {
            disabledTrackTypes = new HashSet<>(types);
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(this);
        }
    }
}
