// Stand-in for Glide's FactoryPools.Factory (library not served): makes a new instance.
package provide;

public interface InstanceSource {
    Object get();
}
