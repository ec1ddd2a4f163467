// Stand-in for Material's CarouselLayoutManager (library not served): only the members the bundled library pieces call.
package com.google.android.material.carousel;

public class CarouselLayoutManager {
    public int keylineRefreshes;

    public void refreshKeylineState() {
        keylineRefreshes++;
    }
}
