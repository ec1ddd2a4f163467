// Stand-in for Media3's ExtractorOutput (library not served): keeps the tracks, seek map and end-of-tracks it is given.
package container;

import extractor.SeekTable;

import java.util.ArrayList;
import java.util.List;

public class ExtractorOutput {
    public final List<TrackOutput> tracks = new ArrayList<>();
    public SeekTable seekMap;
    public boolean tracksEnded;

    public TrackOutput track(int id, int type) {
        TrackOutput output = new TrackOutput(id, type);
        tracks.add(output);
        return output;
    }

    public void seekMap(SeekTable seekMap) {
        this.seekMap = seekMap;
    }

    public void endTracks() {
        tracksEnded = true;
    }
}
