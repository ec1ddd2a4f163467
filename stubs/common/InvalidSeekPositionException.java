// Stand-in for Media3's IllegalSeekPositionException under the readable name the app uses (library not served).
package common;

public final class InvalidSeekPositionException extends IllegalStateException {
}
