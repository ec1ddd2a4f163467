// Stand-in for Media3's CueGroup (library not served): a type only.
package cues;

public class CueBundle {
}
