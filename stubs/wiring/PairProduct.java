// Stand-in for Glide's DecodeJob (library not served): holds the two parts it was built from.
package wiring;

import base.Handle;
import store.StoreHandle;

public class PairProduct {
    public final Handle handle;
    public final StoreHandle store;

    public PairProduct(Handle handle, StoreHandle store) {
        this.handle = handle;
        this.store = store;
    }
}
