/*
 * Six named control kinds, with no behavior attached.
 */
package com.garratec.android;

public enum PlayerControlType {
    CLOSE,
    AUDIO,
    SUBTITLES,
    OPTIONS,
    NEXT,
    ORIENTATION,
}
