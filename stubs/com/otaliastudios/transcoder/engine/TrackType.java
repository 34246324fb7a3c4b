// Stands in for the otaliastudios Transcoder library: TrackType, the kind of a media track. The served Transcoder versions
// keep TrackType in another package (common), and the version with engine.TrackType, which the tree imports, isn't served.
package com.otaliastudios.transcoder.engine;

public enum TrackType {
    VIDEO,
    AUDIO
}
