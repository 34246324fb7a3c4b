/*
 * A TimestampMapper that returns every timestamp unchanged, whatever the track type.
 */
package transcode.timestamp;

import com.otaliastudios.transcoder.engine.TrackType;

public class PassThroughTimestamp implements TimestampMapper {

    @Override
    public long mapTimestamp(TrackType trackType, long timestamp) {
        return timestamp;
    }
}
