// Stand-in for Glide's Engine.DecodeJobFactory (library not served): the two parts a DecodeJob is built from.
package wiring;

public class PairBlueprint {
    public Object first, second;
}
