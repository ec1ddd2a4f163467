// Stand-in for Glide's com.bumptech.glide.load.Transformation (library not served): a marker type.
package com.bumptech.glide.load;

public interface Transformation {
}
