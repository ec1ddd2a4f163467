// Stand-in for Glide's com.bumptech.glide.load.resource.bitmap.CenterCrop (library not served): the target shows the image centre-cropped.
package com.bumptech.glide.load.resource.bitmap;

import com.bumptech.glide.load.Transformation;

public class CenterCrop implements Transformation {
}
