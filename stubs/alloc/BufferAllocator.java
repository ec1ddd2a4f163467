// Stand-in for Media3's DefaultAllocator under the readable name the app uses (library not served): allocates nothing.
package alloc;

public final class BufferAllocator {
}
