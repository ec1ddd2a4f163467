// Stand-in for Glide's EngineJob (library not served): holds the seven parts it was built from.
package wiring;

public class Product {
    public final Object[] parts;

    public Product(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh) {
        this.parts = new Object[] {first, second, third, fourth, fifth, sixth, seventh};
    }
}
