// Stand-in for the Media3 mp4-family extractor that SampleFilter's lambdas capture (library not served): its flags and CEA outputs.
package app.ts;

import container.TrackOutput;

public class ParserConfig {
    public int flags;
    public TrackOutput[] outputs = new TrackOutput[0];
}
