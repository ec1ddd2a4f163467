// Stand-in for Glide's Resource (library not served).
package resource;

public interface ResourceHolder {
    Object get();

    void recycle();
}
