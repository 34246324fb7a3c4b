/*
 * Immutable value holder, filled by MusicDataManager from one media store row. The constructor
 * sets all four fields once and the getters only return them, so a null title or artist passes
 * through.
 */
package com.welrerio.welrerio_audio_player.plugin.bean;

/** One audio file of the device's media store: its title, artist, where it plays from and its length in ms. */
public class Music {
    private final String name;
    private final String singer;
    private final String url;
    private final long time;

    public Music(String name, String singer, String url, long time) {
        this.name = name;
        this.singer = singer;
        this.url = url;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public String getSinger() {
        return singer;
    }

    public String getUrl() {
        return url;
    }

    public long getTime() {
        return time;
    }
}
