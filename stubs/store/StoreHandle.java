// Stand-in for AndroidX core's Pools.Pool as Glide uses it (library not served): a type only.
package store;

public interface StoreHandle {}
