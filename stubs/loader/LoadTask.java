// Stand-in for Media3's upstream.Loader.Loadable (library not served): a load the LoadRunner runs.
package loader;

public interface LoadTask {}
