// Stand-in for Media3's TrackSelectionParameters.Builder under the readable name the app uses (library not served).
package selection;

import androidx.media3.common.TrackSelectionParameters;

public final class TrackPreferencesBuilder extends TrackSelectionParameters.Builder {
    public TrackPreferencesBuilder(TrackSelectionParameters parameters) {
        super(parameters);
    }

    public TrackPreferencesBuilder setAudioLanguage(String language) {
        setPreferredAudioLanguage(language);
        return this;
    }

    public TrackPreferencesBuilder setTextLanguage(String language) {
        setPreferredTextLanguage(language);
        return this;
    }

    public TrackPreferencesBuilder setTypeDisabled(int trackType, boolean disabled) {
        setTrackTypeDisabled(trackType, disabled);
        return this;
    }

    @Override
    public TrackPreferences build() {
        return new TrackPreferences(this);
    }
}
