// Stand-in for Glide's com.bumptech.glide.util.Util (library not served): only the members this app reads.
package com.bumptech.glide.util;

public final class Util {
    public static final char[] HEX_CHAR_ARRAY = "0123456789abcdef".toCharArray();

    private Util() {}
}
