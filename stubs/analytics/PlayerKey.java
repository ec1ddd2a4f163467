// Stand-in for Media3's PlayerId under the readable name the app uses (library not served): only UNSET.name.
package analytics;

public final class PlayerKey {
    public static final PlayerKey UNSET = new PlayerKey("");
    public final String name;

    public PlayerKey(String name) {
        this.name = name;
    }
}
