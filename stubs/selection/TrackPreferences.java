// Stand-in for Media3's TrackSelectionParameters as built field by field under the readable name the app uses (library not served).
package selection;

import androidx.media3.common.TrackSelectionParameters;

public final class TrackPreferences extends TrackSelectionParameters {
    public TrackPreferences(TrackPreferencesBuilder builder) {
        super(builder);
    }
}
