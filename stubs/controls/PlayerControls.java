// Stand-in for a Media3 UI controls view (library not served): only refresh.
package controls;

public interface PlayerControls {
    void refresh();
}
