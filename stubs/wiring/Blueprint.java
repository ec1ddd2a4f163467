// Stand-in for Glide's Engine.EngineJobFactory (library not served): the seven parts an EngineJob is built from.
package wiring;

public class Blueprint {
    public Object first, second, third, fourth, fifth, sixth, seventh;
}
