// Stand-in for AndroidX emoji2's EmojiCompat.MetadataRepoLoaderCallback (library not served): keeps what it is told.
package callbacks;

import androidx.emoji2.text.MetadataRepo;

public class LoadCallback {
    public MetadataRepo loaded;
    public Throwable failure;

    public void onLoaded(MetadataRepo metadataRepo) {
        loaded = metadataRepo;
    }

    public void onFailed(Throwable throwable) {
        failure = throwable;
    }
}
