// Stand-in for Media3's androidx.media3.common.TrackSelectionParameters (library not served): only the members this app calls.
package androidx.media3.common;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Has no equals, so two builds with the same settings compare unequal, unlike Media3's value
 * equality.
 */
public class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT = new Builder().build();

    public final int maxVideoHeight = Integer.MAX_VALUE;
    public final ImmutableList<String> preferredAudioLanguages;
    public final ImmutableList<String> preferredTextLanguages;
    public final ImmutableMap<TrackGroup, TrackSelectionOverride> overrides;
    public final ImmutableSet<Integer> disabledTrackTypes;

    protected TrackSelectionParameters(Builder b) {
        preferredAudioLanguages = b.preferredAudioLanguages;
        preferredTextLanguages = b.preferredTextLanguages;
        overrides = ImmutableMap.copyOf(b.overrides);
        disabledTrackTypes = ImmutableSet.copyOf(b.disabledTrackTypes);
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    public static class Builder {
        private ImmutableList<String> preferredAudioLanguages = ImmutableList.of();
        private ImmutableList<String> preferredTextLanguages = ImmutableList.of();
        private HashMap<TrackGroup, TrackSelectionOverride> overrides = new LinkedHashMap<>();
        private HashSet<Integer> disabledTrackTypes = new HashSet<>();

        public Builder() {}

        protected Builder(TrackSelectionParameters p) {
            preferredAudioLanguages = p.preferredAudioLanguages;
            preferredTextLanguages = p.preferredTextLanguages;
            overrides = new LinkedHashMap<>(p.overrides);
            disabledTrackTypes = new HashSet<>(p.disabledTrackTypes);
        }

        /**
         * Keeps the language code exactly as given, while Media3 normalizes each code before
         * storing it.
         */
        private static ImmutableList<String> languages(String language) {
            return language == null ? ImmutableList.of() : ImmutableList.of(language);
        }

        public Builder setPreferredAudioLanguage(String language) { preferredAudioLanguages = languages(language); return this; }
        public Builder setPreferredTextLanguage(String language) { preferredTextLanguages = languages(language); return this; }

        public Builder setOverrideForType(TrackSelectionOverride override) {
            clearOverridesOfType(override.getType());
            overrides.put(override.mediaTrackGroup, override);
            return this;
        }

        public Builder clearOverridesOfType(int trackType) {
            overrides.values().removeIf(o -> o.getType() == trackType);
            return this;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType); else disabledTrackTypes.remove(trackType);
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(this);
        }
    }
}
