// Stand-in for Glide's DecodeJob.DiskCacheProvider (library not served): a type only.
package base;

public interface Handle {}
