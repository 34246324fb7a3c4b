/*
 * One hook that turns a track's timestamp into a new long value, chosen per TrackType.
 */
package transcode.timestamp;

import com.otaliastudios.transcoder.engine.TrackType;

public interface TimestampMapper {

    long mapTimestamp(TrackType trackType, long timestamp);
}
