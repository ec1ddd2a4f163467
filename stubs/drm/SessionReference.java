// Stand-in for Media3's DefaultDrmSessionManager.PreacquiredSessionReference (library not served).
package drm;

import java.util.HashSet;
import java.util.Set;

public class SessionReference {
    public boolean released;
    public DrmSessionHandle session;
    public Object eventDispatcher;
    public Manager manager;

    /** The manager's set of live references. */
    public static class Manager {
        public final Set<SessionReference> references = new HashSet<>();
    }
}
