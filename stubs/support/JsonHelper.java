// Stand-in for Media3's source.MediaSourceEventListener.EventDispatcher (library not served): records each load event it is given.
package support;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import source.LoadEventData;

public class JsonHelper {
    /** One entry per event, in order: {name, LoadEventData, dataType, error-or-null}. */
    public final List<Object[]> events = new ArrayList<>();

    public void loadStarted(LoadEventData data, int dataType, int trackType, Object format, int selectionReason,
            Object selectionData, long startTimeUs, long endTimeUs, int retryCount) {
        events.add(new Object[] {"loadStarted", data, dataType, null});
    }

    public void loadCanceled(LoadEventData data, int dataType, int trackType, Object format, int selectionReason,
            Object selectionData, long startTimeUs, long endTimeUs) {
        events.add(new Object[] {"loadCanceled", data, dataType, null});
    }

    public void loadCompleted(LoadEventData data, int dataType) {
        events.add(new Object[] {"loadCompleted", data, dataType, null});
    }

    public void loadError(LoadEventData data, int dataType, IOException error, boolean wasCanceled) {
        events.add(new Object[] {"loadError", data, dataType, error});
    }
}
