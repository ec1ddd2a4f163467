// Stand-in for AndroidX core's WindowInsetsCompat (library not served), under the readable name the code uses.
package compat;

public class InsetsSnapshot {}
