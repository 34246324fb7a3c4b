// Stands in for the otaliastudios Transcoder library (not on the registries): TrackType, the kind of a media track.
package com.otaliastudios.transcoder.engine;

public enum TrackType {
    VIDEO,
    AUDIO
}
