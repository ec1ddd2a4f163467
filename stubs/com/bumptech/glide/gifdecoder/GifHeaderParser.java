// Stand-in for Glide's com.bumptech.glide.gifdecoder.GifHeaderParser (library not served): only the members this app touches.
package com.bumptech.glide.gifdecoder;

public class GifHeaderParser {
    public java.nio.ByteBuffer rawData;
    public Object header;
}
