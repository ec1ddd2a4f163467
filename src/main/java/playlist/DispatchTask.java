/*
 * Runnable that asks its ManifestRequester for a new playlist when run; both modes make the same
 * requestPlaylist call.
 */
package playlist;

public final class DispatchTask implements Runnable {
    public final int mode;
    public final ManifestRequester owner;

    public DispatchTask(ManifestRequester requester, int mode) {
        this.mode = mode;
        this.owner = requester;
    }

    public final void run() {
        switch (this.mode) {
            case 0:
                this.owner.requestPlaylist();
                return;
            default:
                this.owner.requestPlaylist();
                return;
        }
    }
}
